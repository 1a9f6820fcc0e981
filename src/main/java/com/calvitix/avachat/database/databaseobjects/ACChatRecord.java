/*
 * Describes one chat record row: an id, the owning game account id, a sent value, and start and
 * end dates kept as strings. The static helpers build the list of stored field names on first use
 * and cache it. They report id as the primary key.
 */
package com.calvitix.avachat.database.databaseobjects;

import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.database.database.GDDatabaseObject;

import java.util.ArrayList;
import java.util.List;

public class ACChatRecord extends GDDatabaseObject {

    // Database attributes
    public Long id;
    public Long game_account_id;
    public Long sent;
    public String end_date_str;
    public String start_date_str;


    public ACChatRecord(ACController controller) {
        super(controller);
    }

    private static List<String> sqliteMapping;
    public static List<String> getSqliteMapping() {
        if (ACChatRecord.sqliteMapping != null) {
            return ACChatRecord.sqliteMapping;
        }

        ACChatRecord.sqliteMapping = new ArrayList<>();
        sqliteMapping.add("id");
        sqliteMapping.add("game_account_id");
        sqliteMapping.add("sent");
        sqliteMapping.add("end_date_str");
        sqliteMapping.add("start_date_str");

        return sqliteMapping;
    }

    /**
     * Every listed field is required, so this returns the same cached list instance that
     * getSqliteMapping returns.
     */
    public static List<String> getSqliteRequiredMapping() {
        return getSqliteMapping();
    }

    public static String getPrimaryKey() {
        return "id";
    }
}
