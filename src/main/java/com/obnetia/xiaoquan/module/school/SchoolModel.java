/*
 * Holds the school list that ACSelectSchool parses from its school.list reply through Gson, each
 * entry an int id and a name.
 */
package com.obnetia.xiaoquan.module.school;

import java.util.List;

public class SchoolModel {

    private List<SchoolEntity> list;

    public List<SchoolEntity> getList() {
        return list;
    }

    public static class SchoolEntity {
        private int id;
        private String name;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
}
