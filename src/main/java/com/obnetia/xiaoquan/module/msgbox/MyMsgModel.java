/*
 * Holds a bat string and a list of entries, each with a title, an icon, a long time and an ext
 * part that links a sender and a target user with a post. Every nested type is a plain mutable
 * holder with setter and getter pairs and no checks, so any object field may be null, and time or
 * id stay 0, until a setter is called.
 */
package com.obnetia.xiaoquan.module.msgbox;

import java.util.List;

public class MyMsgModel {

    private String bat;
    /**
     * getMsgs hands back this same list object, not a copy, so changes made through it show here;
     * it is null until setMsgs runs.
     */
    private List<MsgsEntity> msgs;

    public void setBat(String bat) {
        this.bat = bat;
    }

    public void setMsgs(List<MsgsEntity> msgs) {
        this.msgs = msgs;
    }

    public String getBat() {
        return bat;
    }

    public List<MsgsEntity> getMsgs() {
        return msgs;
    }

    public static class MsgsEntity {
        private String title;
        private String icon;
        /**
         * time is a primitive long, so an unset value reads as 0 rather than null.
         */
        private long time;
        /**
         * getExt returns null until setExt is called, so a chain such as getExt().getSender()
         * needs a null check first.
         */
        private ExtEntity ext;

        public void setTitle(String title) {
            this.title = title;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public void setTime(long time) {
            this.time = time;
        }

        public void setExt(ExtEntity ext) {
            this.ext = ext;
        }

        public String getTitle() {
            return title;
        }

        public String getIcon() {
            return icon;
        }

        public long getTime() {
            return time;
        }

        public ExtEntity getExt() {
            return ext;
        }
    }

    /**
     * The same UserEntity class serves both sender and target, so the two can only be told apart
     * by which getter returned them.
     */
    public static class ExtEntity {
        private UserEntity sender;
        private UserEntity target;
        private PostEntity post;

        public void setSender(UserEntity sender) {
            this.sender = sender;
        }

        public void setTarget(UserEntity target) {
            this.target = target;
        }

        public void setPost(PostEntity post) {
            this.post = post;
        }

        public UserEntity getSender() {
            return sender;
        }

        public UserEntity getTarget() {
            return target;
        }

        public PostEntity getPost() {
            return post;
        }
    }

    public static class UserEntity {
        private String face;
        private String name;
        /**
         * gender is a free string; nothing here limits or checks its values.
         */
        private String gender;

        public void setFace(String face) {
            this.face = face;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setGender(String gender) {
            this.gender = gender;
        }

        public String getFace() {
            return face;
        }

        public String getName() {
            return name;
        }

        public String getGender() {
            return gender;
        }
    }

    public static class PostEntity {
        /**
         * id is a primitive int, so an unset id reads as 0.
         */
        private int id;
        private String content;

        public void setId(int id) {
            this.id = id;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public int getId() {
            return id;
        }

        public String getContent() {
            return content;
        }
    }
}
