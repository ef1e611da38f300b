/*
 * Holds one post-detail response: the post itself, a list of comments, a map of users, a list of
 * integers under voteup_list, and a bat value. Each nested type is a plain bean whose setters
 * store references exactly as given, with no copying or checks. A list or map that is never set
 * stays null rather than empty.
 */
package com.obnetia.xiaoquan.module.detail;

import java.util.List;
import java.util.Map;

public class PostDetailModel {

    private String bat;


    private List<CommentListEntity> comment_list;

    /**
     * Keys are Strings. Calling get with an int boxes it to an Integer, which never equals a
     * String key, so convert an int with String.valueOf before a lookup.
     */
    private Map<String, UsersEntity> users;

    public void setVoteup_list(List<Integer> voteup_list) {
        this.voteup_list = voteup_list;
    }

    public List<Integer> getVoteup_list() {
        return voteup_list;
    }

    /**
     * Holds boxed Integers, so contains(someInt) autoboxes the argument and compares by value.
     */
    private List<Integer> voteup_list;

    public Map<String, UsersEntity> getUsers() {
        return users;
    }

    public void setUsers(Map<String, UsersEntity> users) {
        this.users = users;
    }

    public void setBat(String bat) {
        this.bat = bat;
    }

    public void setPost(PostEntity post) {
        this.post = post;
    }

    public String getBat() {
        return bat;
    }

    public PostEntity getPost() {
        return post;
    }


    public void setComment_list(List<CommentListEntity> comment_list) {
        this.comment_list = comment_list;
    }

    public List<CommentListEntity> getComment_list() {
        return comment_list;
    }


    private PostEntity post;


    /**
     * The post. Its primitive fields read 0 or false when never set, so an absent comment_num or
     * voteup_num looks the same as a real zero.
     */
    public static class PostEntity {
        private int comment_num;

        private SchoolEntity school;
        private String share_url;
        private int author;
        private boolean myvote;
        private String share_image;
        private int id;
        /**
         * An int reaches at most 2147483647, which fits a count of seconds since the epoch but not
         * of milliseconds. CommentListEntity.time is a long instead.
         */
        private int time;

        public void setComment_num(int comment_num) {
            this.comment_num = comment_num;
        }


        public void setImages(List<String> images) {
            this.images = images;
        }

        public void setSchool(SchoolEntity school) {
            this.school = school;
        }

        public void setShare_url(String share_url) {
            this.share_url = share_url;
        }

        public void setAuthor(int author) {
            this.author = author;
        }

        public void setMyvote(boolean myvote) {
            this.myvote = myvote;
        }

        public void setShare_image(String share_image) {
            this.share_image = share_image;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setTime(int time) {
            this.time = time;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setVoteup_num(int voteup_num) {
            this.voteup_num = voteup_num;
        }

        public int getComment_num() {
            return comment_num;
        }

        public List<String> getImages() {
            return images;
        }

        public SchoolEntity getSchool() {
            return school;
        }

        public String getShare_url() {
            return share_url;
        }

        public int getAuthor() {
            return author;
        }

        public boolean isMyvote() {
            return myvote;
        }

        public String getShare_image() {
            return share_image;
        }

        public int getId() {
            return id;
        }

        public int getTime() {
            return time;
        }

        public String getContent() {
            return content;
        }

        public int getVoteup_num() {
            return voteup_num;
        }

        private List<String> images;
        private String content;
        private int voteup_num;

        /**
         * Nested inside PostEntity, so its name is PostDetailModel.PostEntity.SchoolEntity, a
         * separate type from the other SchoolEntity classes in this package.
         */
        public static class SchoolEntity {
            private int id;
            private String name;

            public void setId(int id) {
                this.id = id;
            }

            public void setName(String name) {
                this.name = name;
            }

            public int getId() {
                return id;
            }

            public String getName() {
                return name;
            }
        }
    }

    /**
     * One entry of the users map. Its id is an int while the map's keys are Strings.
     */
    public static class UsersEntity {
        private String face;
        private String gender;
        private String name;
        private int id;

        public void setFace(String face) {
            this.face = face;
        }

        public void setGender(String gender) {
            this.gender = gender;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getFace() {
            return face;
        }

        public String getGender() {
            return gender;
        }

        public String getName() {
            return name;
        }

        public int getId() {
            return id;
        }
    }

    /**
     * One comment. Its other fields are private, but time is public, so it can be read or written
     * directly as well as through its accessors.
     */
    public static class CommentListEntity {
        private int author;
        private int id;
        private String content;
        private String reply;
        /**
         * A long, unlike the int time of PostEntity, so it can hold values beyond 2147483647.
         */
        public long time;

        public long getTime() {
            return time;
        }

        public void setTime(long time) {
            this.time = time;
        }

        public String getReply() {
            return reply;
        }

        public void setReply(String reply) {
            this.reply = reply;
        }

        public void setAuthor(int author) {
            this.author = author;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public int getAuthor() {
            return author;
        }

        public int getId() {
            return id;
        }

        public String getContent() {
            return content;
        }
    }
}
