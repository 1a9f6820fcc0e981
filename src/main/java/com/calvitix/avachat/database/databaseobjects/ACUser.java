/*
 * Database object for a user row. Only id, avatar, username and email are listed as columns, and
 * all four are required; game_id, the two dates and the user and game links are fields with no
 * column entry here.
 */
package com.calvitix.avachat.database.databaseobjects;

import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.database.database.GDDatabaseObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ACUser extends GDDatabaseObject{

    private static List<String> sqliteMapping;

    public static List<String> getSqliteMapping() {
        if(sqliteMapping != null){
            return sqliteMapping;
        }else{
            sqliteMapping = new ArrayList<>();
            sqliteMapping.add("id");
            sqliteMapping.add("avatar");
            sqliteMapping.add("username");
            sqliteMapping.add("email");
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
    public String username;
    public String email;
    public String avatar;
    public Date created_at;
    public Date update_at;

    /**
     * Related objects; neither appears in the column list.
     */
    public ACUser user;

    public ACGame game;

    public ACUser(ACController controller) {
        super(controller);
    }
}
