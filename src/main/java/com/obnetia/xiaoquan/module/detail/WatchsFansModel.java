/*
 * Data holder for one page of a user list: a "bat" cursor string, the list entries, and school
 * records keyed by string. Fields have no setters except ListEntity.following, so that flag is the
 * only value callers change on an entry they already hold. Any field absent from the source stays
 * null, 0 or false.
 */
package com.obnetia.xiaoquan.module.detail;

import java.util.List;
import java.util.Map;

public class WatchsFansModel {
    private String bat;
    private List<ListEntity> list;
    private Map<String, SchoolEntity> schools;

    public String getBat() {
        return bat;
    }

    public List<ListEntity> getList() {
        return list;
    }

    public Map<String, SchoolEntity> getSchools() {
        return schools;
    }

    public static class ListEntity {
        private int id;
        private String name;
        private String face;
        private int school;
        /**
         * The only mutable field here, changed through setFollowing.
         */
        private boolean following;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getFace() {
            return face;
        }

        public int getSchool() {
            return school;
        }

        public boolean isFollowing() {
            return following;
        }

        public void setFollowing(boolean following) {
            this.following = following;
        }
    }

    public static class SchoolEntity {
        private String name;

        public String getName() {
            return name;
        }
    }
}
