/*
 * Holds a list of entries, each with a string id, title, desc, icon and link, a long time and a
 * read flag, kept in plain setter and getter pairs with no checks.
 */
package com.obnetia.xiaoquan.module.msgbox;

import java.util.List;

public class SysMsgModel {

    private List<MsgsEntity> msgs;

    public void setMsgs(List<MsgsEntity> msgs) {
        this.msgs = msgs;
    }

    public List<MsgsEntity> getMsgs() {
        return msgs;
    }

    /**
     * Shares its simple name with MyMsgModel.MsgsEntity in the same package, so code using both
     * must qualify them by their outer class.
     */
    public static class MsgsEntity {
        /**
         * id is a String here, unlike the int id of MyMsgModel.PostEntity.
         */
        private String id;
        private String title;
        private String desc;
        private String icon;
        private long time;
        private String link;
        /**
         * read defaults to false until setRead runs; its getter is isRead.
         */
        private boolean read;

        public void setId(String id) {
            this.id = id;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public void setTime(long time) {
            this.time = time;
        }

        public void setLink(String link) {
            this.link = link;
        }

        public void setRead(boolean read) {
            this.read = read;
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getDesc() {
            return desc;
        }

        public String getIcon() {
            return icon;
        }

        public long getTime() {
            return time;
        }

        public String getLink() {
            return link;
        }

        public boolean isRead() {
            return read;
        }
    }
}
