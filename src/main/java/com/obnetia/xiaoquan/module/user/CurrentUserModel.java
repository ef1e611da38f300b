/*
 * Holds a token, a pkey and an InfoEntity with a user's id, name, face, phone, three bind flags,
 * remain_changes and a nested school. Only info has a setter, so every other field stays null, 0
 * or false unless filled from outside.
 */
package com.obnetia.xiaoquan.module.user;

public class CurrentUserModel {

    private String token;
    private String pkey;
    private InfoEntity info;

    /**
     * The one setter lets callers swap in a new InfoEntity while token and pkey keep their values.
     */
    public void setInfo(InfoEntity info) {
        this.info = info;
    }

    public String getToken() {
        return token;
    }

    public String getPkey() {
        return pkey;
    }

    public InfoEntity getInfo() {
        return info;
    }

    public static class InfoEntity {
        private int id;
        private String name;
        private String face;
        private String phone;
        private boolean bind_phone;
        private boolean bind_qq;
        private boolean bind_wx;
        /**
         * remain_changes is an int that reads 0 when unset; nothing here checks or lowers it.
         */
        private int remain_changes;
        private SchoolEntity school;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getFace() {
            return face;
        }

        public String getPhone() {
            return phone;
        }

        public boolean isBind_phone() {
            return bind_phone;
        }

        public boolean isBind_qq() {
            return bind_qq;
        }

        public boolean isBind_wx() {
            return bind_wx;
        }

        public int getRemain_changes() {
            return remain_changes;
        }

        public SchoolEntity getSchool() {
            return school;
        }

        /**
         * A separate type from SchoolModel.SchoolEntity despite having the same fields, so values
         * cannot pass between the two without copying.
         */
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
}
