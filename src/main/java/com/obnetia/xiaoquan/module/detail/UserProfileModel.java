/*
 * Holds one user-profile response: the user, whether that user is followed, fan and follow counts,
 * a list of posts, a map of schools and a bat value. The nested beans store exactly what their
 * setters receive. UserEntity and PostsEntity carry an int school field while schools is keyed by
 * Strings, so a lookup by that field needs String.valueOf first, as ACWatchsFans does with its own
 * school map.
 */
package com.obnetia.xiaoquan.module.detail;

import java.util.List;
import java.util.Map;

public class UserProfileModel {

    private String bat;
    private UserEntity user;
    /**
     * A primitive, so a value that is never set reads false, the same as not following.
     */
    private boolean following;
    /**
     * Both counts are ints that read 0 when never set, so a missing count cannot be told from a
     * real zero.
     */
    private int fans_num;
    private int follow_num;


    private List<PostsEntity> posts;

    /**
     * A lookup with an int key boxes it to an Integer, which never matches a String key, and so
     * returns null.
     */
    private Map<String, SchoolEntity> schools;

    public void setBat(String bat) {
        this.bat = bat;
    }

    public void setUser(UserEntity user) {
        this.user = user;
    }

    public String getBat() {
        return bat;
    }

    public UserEntity getUser() {
        return user;
    }

    public void setFollowing(boolean following) {
        this.following = following;
    }

    public void setFollow_num(int follow_num) {
        this.follow_num = follow_num;
    }

    public void setFans_num(int fans_num) {
        this.fans_num = fans_num;
    }

    public void setPosts(List<PostsEntity> posts) {
        this.posts = posts;
    }

    public boolean isFollowing() {
        return following;
    }

    public int getFollow_num() {
        return follow_num;
    }

    public int getFans_num() {
        return fans_num;
    }

    public List<PostsEntity> getPosts() {
        return posts;
    }

    public Map<String, SchoolEntity> getSchools() {
        return schools;
    }

    public void setSchools(Map<String, SchoolEntity> schools) {
        this.schools = schools;
    }

    /**
     * The profiled user. Its school is an int, while the schools map takes String keys.
     */
    public static class UserEntity {
        private String face;
        private String gender;
        private int school;
        private String name;
        private boolean me;
        private int id;

        public void setFace(String face) {
            this.face = face;
        }

        public void setGender(String gender) {
            this.gender = gender;
        }

        public void setSchool(int school) {
            this.school = school;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setMe(boolean me) {
            this.me = me;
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

        public int getSchool() {
            return school;
        }

        public String getName() {
            return name;
        }

        public boolean isMe() {
            return me;
        }

        public int getId() {
            return id;
        }
    }

    /**
     * One post in the profile's list. images stays null, not empty, when never set.
     */
    public static class PostsEntity {
        private List<String> images;
        private int school;
        private boolean myvote;
        private int id;
        /**
         * An int, so at most 2147483647: enough for a count of seconds, not of milliseconds.
         */
        private int time;
        private String content;
        private int reply_num;
        private int voteup_num;

        public void setImages(List<String> images) {
            this.images = images;
        }

        public void setSchool(int school) {
            this.school = school;
        }

        public void setMyvote(boolean myvote) {
            this.myvote = myvote;
        }

        public void setReply_num(int reply_num) {
            this.reply_num = reply_num;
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

        public List<String> getImages() {
            return images;
        }

        public int getSchool() {
            return school;
        }

        public boolean isMyvote() {
            return myvote;
        }

        public int getReply_num() {
            return reply_num;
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
    }

    /**
     * Unlike the static nested types, this is an inner class. Each instance holds a reference to
     * an enclosing UserProfileModel, so it can only be created through one, as outer.new
     * SchoolEntity(), and not with new UserProfileModel.SchoolEntity().
     */
    public class SchoolEntity {
        private String name;
        private String logo;
        private int id;

        public void setName(String name) {
            this.name = name;
        }

        public void setLogo(String logo) {
            this.logo = logo;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public String getLogo() {
            return logo;
        }

        public int getId() {
            return id;
        }
    }
}
