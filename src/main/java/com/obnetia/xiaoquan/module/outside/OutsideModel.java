/*
 * Describes one reply shaped as a bat string, a slide list of image and link pairs, a list of
 * typed groups that each hold their own item list, and two String-keyed maps of users and schools.
 * No class here assigns any field, so every value stays null or 0 unless filled from outside. The
 * maps take String keys while author and school are ints, so any lookup with those values needs a
 * conversion first, e.g. String.valueOf(42) to reach users.get("42").
 */
package com.obnetia.xiaoquan.module.outside;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OutsideModel {
    private String bat;
    /**
     * Declared as ArrayList rather than List, so whatever fills these fields must supply an
     * ArrayList.
     */
    private ArrayList<SlideEntity> slide;
    private ArrayList<ListEntity> list;
    private Map<String, UserEntity> users;
    private Map<String, SchoolEntity> schools;

    public String getBat() {
        return bat;
    }

    public ArrayList<SlideEntity> getSlide() {
        return slide;
    }

    public ArrayList<ListEntity> getList() {
        return list;
    }

    public Map<String, UserEntity> getUsers() {
        return users;
    }

    public Map<String, SchoolEntity> getSchools() {
        return schools;
    }

    public static class SlideEntity {
        private String image;
        private String link;

        public String getImage() {
            return image;
        }

        public String getLink() {
            return link;
        }
    }

    public static class ListEntity {
        /**
         * type is a bare int with no constants defined here; it reads 0 when unset.
         */
        private int type;
        private List<ListItemEntity> list;

        public int getType() {
            return type;
        }

        public List<ListItemEntity> getList() {
            return list;
        }

        /**
         * Nested inside ListEntity, so code outside names it
         * OutsideModel.ListEntity.ListItemEntity.
         */
        public static class ListItemEntity {
            private int id;
            private int author;
            private String image;
            private int voteup_num;

            public int getId() {
                return id;
            }

            public int getAuthor() {
                return author;
            }

            public String getImage() {
                return image;
            }

            public int getVoteup_num() {
                return voteup_num;
            }
        }
    }

    public static class UserEntity {
        private String name;
        private String gender;
        private String face;
        private int school;

        public String getName() {
            return name;
        }

        public String getGender() {
            return gender;
        }

        public String getFace() {
            return face;
        }

        public int getSchool() {
            return school;
        }
    }

    public static class SchoolEntity {
        private String name;

        public String getName() {
            return name;
        }
    }
}
