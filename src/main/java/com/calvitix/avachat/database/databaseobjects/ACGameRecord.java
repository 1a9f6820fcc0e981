/*
 * Stores one game record row: an identifier, a server identifier, a game id, a sent value, and
 * start and end dates held as strings. Its static helpers fill and cache the stored field names on
 * first use, treat all of them as required, and name id as the primary key.
 */
package com.calvitix.avachat.database.databaseobjects;

import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.database.database.GDDatabaseObject;

import java.util.ArrayList;
import java.util.List;

public class ACGameRecord extends GDDatabaseObject {


    // Database attributes
    public Long id;
    public String identifier;
    public Long sent;
    public String end_date_str;
    public String start_date_str;
    public String server_identifier;
    public Long game_id;

    public ACGameRecord(ACController controller) {
        super(controller);
    }

    private static List<String> sqliteMapping;
    /**
     * Built on the first call and reused afterwards, so every caller shares one list whose entries
     * match the public fields above.
     */
    public static List<String> getSqliteMapping() {
        if (ACGameRecord.sqliteMapping != null) {
            return ACGameRecord.sqliteMapping;
        }

        ACGameRecord.sqliteMapping = new ArrayList<>();
        sqliteMapping.add("id");
        sqliteMapping.add("identifier");
        sqliteMapping.add("sent");
        sqliteMapping.add("end_date_str");
        sqliteMapping.add("start_date_str");
        sqliteMapping.add("server_identifier");
        sqliteMapping.add("game_id");

        return sqliteMapping;
    }

    public static List<String> getSqliteRequiredMapping() {
        return getSqliteMapping();
    }

    public static String getPrimaryKey() {
        return "id";
    }
}
