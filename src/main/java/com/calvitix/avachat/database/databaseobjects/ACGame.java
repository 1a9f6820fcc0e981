/*
 * Holds a game's id, name and two icon URLs as a stored object, and ACConversation.iconUrl reads
 * game_icon for admin conversations. The static helpers cache the stored field list, reuse it as
 * the required list, and name id as the primary key.
 */
package com.calvitix.avachat.database.databaseobjects;

import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.database.database.GDDatabaseObject;

import java.util.ArrayList;
import java.util.List;

public class ACGame extends GDDatabaseObject {

    // Database attributes
    public Long id;
    public String game_icon;
    public String game_big_icon;
    public String name;


    public ACGame(ACController controller) {
        super(controller);
    }

    private static List<String> sqliteMapping;
    public static List<String> getSqliteMapping() {
        if (ACGame.sqliteMapping != null) {
            return ACGame.sqliteMapping;
        }

        ACGame.sqliteMapping = new ArrayList<>();
        sqliteMapping.add("id");
        sqliteMapping.add("game_icon");
        sqliteMapping.add("game_big_icon");
        sqliteMapping.add("name");
        return sqliteMapping;
    }

    public static List<String> getSqliteRequiredMapping() {
        return getSqliteMapping();
    }

    public static String getPrimaryKey() {
        return "id";
    }




}
