/*
 * A read-only tree for the medal catalogue. The top level holds an image domain and a Config, and
 * Config holds the medal list. Each Medal carries its code, name, icon, category and how it is
 * obtained.
 */
package com.androidx.lv.base.bean;

import java.util.List;

/** The badge (medal) catalogue: the image domain and the medals. */
public class DisplayConfigBean {
    private String imgDomain;
    private Config config;

    public String getImgDomain() {
        return imgDomain;
    }

    public Config getConfig() {
        return config;
    }

    public static class Config {
        private List<Medal> medals;

        /**
         * Null unless the field was set; there is no empty-list default here.
         */
        public List<Medal> getMedals() {
            return medals;
        }
    }

    public static class Medal {
        private String medalCode;
        private String medalName;
        private String medalIcon;
        private String category;
        private String obtainDesc;

        public String getMedalCode() {
            return medalCode;
        }

        public String getMedalName() {
            return medalName;
        }

        public String getMedalIcon() {
            return medalIcon;
        }

        public String getCategory() {
            return category;
        }

        public String getObtainDesc() {
            return obtainDesc;
        }
    }
}
