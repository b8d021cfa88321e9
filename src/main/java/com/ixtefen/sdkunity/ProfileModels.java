/*
 * Two holders with no setters, filled once through their constructors. ProfileInfo pairs a list of
 * integer platform codes that may be linked with the LinkedProfile entries of the account. Each
 * LinkedProfile carries one platform's display name, user id, icon, web link, deep link, update
 * time and whether its token is valid. Both lists are kept as the caller passed them, so a later
 * change to those lists shows through the getters.
 */
package com.ixtefen.sdkunity;

import java.util.List;

/**
 * The social media profiles of the signed-in account, as the SDK's profile calls return them.
 */
public class ProfileModels {

    public static class ProfileInfo {
        /**
         * Platforms as integer codes, the same int type that LinkedProfile.platform uses.
         */
        private final List<Integer> availablePlatformsToLink;
        private final List<LinkedProfile> profiles;

        public ProfileInfo(List<Integer> availablePlatformsToLink, List<LinkedProfile> profiles) {
            this.availablePlatformsToLink = availablePlatformsToLink;
            this.profiles = profiles;
        }

        public List<Integer> getAvailablePlatformsToLink() {
            return availablePlatformsToLink;
        }

        public List<LinkedProfile> getProfiles() {
            return profiles;
        }
    }

    /**
     * One linked account on one platform; every field is final, so a changed profile means
     * building a new object.
     */
    public static class LinkedProfile {
        private final String name;
        private final String platformUID;
        private final int platform;
        private final String icon;
        private final String webUrl;
        private final String deeplink;
        /**
         * Kept as a long, exactly as the constructor receives it.
         */
        private final long updateTime;
        private final boolean tokenValid;

        public LinkedProfile(String name, String platformUID, int platform, String icon, String webUrl,
                             String deeplink, long updateTime, boolean tokenValid) {
            this.name = name;
            this.platformUID = platformUID;
            this.platform = platform;
            this.icon = icon;
            this.webUrl = webUrl;
            this.deeplink = deeplink;
            this.updateTime = updateTime;
            this.tokenValid = tokenValid;
        }

        public String getName() { return name; }
        public String getPlatformUID() { return platformUID; }
        public int getPlatform() { return platform; }
        public String getIcon() { return icon; }
        public String getWebUrl() { return webUrl; }
        public String getDeeplink() { return deeplink; }
        public long getUpdateTime() { return updateTime; }
        /**
         * Only getters are offered, so nothing outside the constructor can alter a profile.
         */
        public boolean isTokenValid() { return tokenValid; }
    }
}
