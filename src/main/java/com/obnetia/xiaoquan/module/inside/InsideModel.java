/*
 * Data holder for one feed page: a "bat" cursor, a school record, user records keyed by string,
 * and a list of posts. Fields have no setters except a post's vote count, comment count and myvote
 * flag, so those are the only values callers change on a post they already hold. A field absent
 * from the source stays null, 0 or false. The nested types are plain value records exposed through
 * getters.
 */
package com.obnetia.xiaoquan.module.inside;

import java.util.List;
import java.util.Map;

public class InsideModel {
    private String bat;
    private SchoolEntity school;
    private Map<String, UsersEntity> users;
    private List<PostsEntity> posts;

    public String getBat() {
        return bat;
    }

    public SchoolEntity getSchool() {
        return school;
    }

    public Map<String, UsersEntity> getUsers() {
        return users;
    }

    public List<PostsEntity> getPosts() {
        return posts;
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

    public static class UsersEntity {
        private String name;
        private String gender;
        private String face;

        public String getName() {
            return name;
        }

        public String getGender() {
            return gender;
        }

        public String getFace() {
            return face;
        }
    }

    public static class PostsEntity {
        private int id;
        private int author;
        private String content;
        /**
         * Image entries are kept as strings, one per picture.
         */
        private List<String> images;
        private long time;
        private int voteup_num;
        private int comment_num;
        private boolean myvote;

        public int getId() {
            return id;
        }

        public int getAuthor() {
            return author;
        }

        public String getContent() {
            return content;
        }

        public List<String> getImages() {
            return images;
        }

        public long getTime() {
            return time;
        }

        public int getVoteup_num() {
            return voteup_num;
        }

        /**
         * One of the three setters on a post, together with setComment_num and setMyvote; all
         * other post values are read-only once filled.
         */
        public void setVoteup_num(int voteup_num) {
            this.voteup_num = voteup_num;
        }

        public int getComment_num() {
            return comment_num;
        }

        public void setComment_num(int comment_num) {
            this.comment_num = comment_num;
        }

        public boolean isMyvote() {
            return myvote;
        }

        public void setMyvote(boolean myvote) {
            this.myvote = myvote;
        }
    }
}
