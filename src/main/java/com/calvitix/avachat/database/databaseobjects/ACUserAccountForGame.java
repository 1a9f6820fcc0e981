/*
 * Database object linking a user to a game. Its columns are id, game_id, identifier, user_id and
 * is_admin, each one required, with id as the primary key. The column list is built on the first
 * call, and the same instance is returned after that.
 */
package com.calvitix.avachat.database.databaseobjects;

import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.database.database.GDDatabaseObject;

import java.util.ArrayList;
import java.util.List;

public class ACUserAccountForGame extends GDDatabaseObject {

    private static List<String> sqliteMapping;

    public static List<String> getSqliteMapping() {
        if(sqliteMapping != null){
            return sqliteMapping;
        }else{
            sqliteMapping = new ArrayList<>();
            sqliteMapping.add("id");
            sqliteMapping.add("game_id");
            sqliteMapping.add("identifier");
            sqliteMapping.add("user_id");
            sqliteMapping.add("is_admin");
        }

        return sqliteMapping;
    }

    public static List<String> getSqliteRequiredMapping() {
        return getSqliteMapping();
    }

    public static String getPrimaryKey() {
        return "id";
    }

    public Long id;
    public Long game_id;
    public Long user_id;
    public String identifier;
    /**
     * Boxed, so it is null until a value is set.
     */
    public Boolean is_admin;

    public ACUserAccountForGame(ACController controller) {
        super(controller);
    }
}
