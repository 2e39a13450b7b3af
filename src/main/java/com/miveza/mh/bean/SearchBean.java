package com.miveza.mh.bean;

import java.util.List;

/** The hot searches: {list: [{tagsTitle}]}. */
public class SearchBean {
    private List<ListBean> list;

    public List<ListBean> getList() {
        return list;
    }

    public static class ListBean {
        private String tagsTitle;

        public String getTagsTitle() {
            return tagsTitle;
        }
    }
}
