/*
 * Database object for a server row with id, game id and identifier, all three mapped and required,
 * with id as primary key; the column list is built on first use and the same instance is returned
 * after that.
 */
package com.calvitix.avachat.database.databaseobjects;

import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.database.database.GDDatabaseObject;

import java.util.ArrayList;
import java.util.List;

public class ACServer extends GDDatabaseObject {

    private static List<String> sqliteMapping;

    public static List<String> getSqliteMapping() {
        if(sqliteMapping != null){
            return sqliteMapping;
        }else{
            sqliteMapping = new ArrayList<>();
            sqliteMapping.add("id");
            sqliteMapping.add("game_id");
            sqliteMapping.add("identifier");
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
    public String identifier;

    public ACServer(ACController controller) {
        super(controller);
    }
}
