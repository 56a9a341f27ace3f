package com.gallaria.cisframework;

/**
 * Types shared by the protocols. An enum that a protocol puts into a message with getValue()
 * travels as its int value; an enum inside an object or list that Gson serialises goes out as its
 * name (GetSupportedVerifyType answers ["SMS","Combined"]). The classes are plain field holders
 * that Gson carries inside messages.
 */
public class Defines {

    public enum ProtocolCategory {
        Login(0),
        IAP(1),
        Supply(2),
        SMS(3),
        Analytics(4);

        private final int value;
        ProtocolCategory(int value) { this.value = value; }
        public int getValue() { return value; }

        /**
         * Values outside 0..4 return null.
         */
        public static ProtocolCategory fromInteger(int value) {
            for (ProtocolCategory category : values()) {
                if (category.value == value)
                    return category;
            }
            return null;
        }
    }

    /**
     * Same numbering as Unity's NetworkReachability.
     */
    public enum CISNetworkStatus {
        NotReachable(0),
        ReachableViaCarrierDataNetwork(1),
        ReachableViaLocalAreaNetwork(2);

        private final int value;
        CISNetworkStatus(int value) { this.value = value; }
        public int getValue() { return value; }
    }

    public enum APICommonError {
        NoSDKSupported(1);

        private final int value;
        APICommonError(int value) { this.value = value; }
        public int getValue() { return value; }
    }

    public enum AnalyticsSpecialEvent {
        TutorialComplete(0),
        RegistrationComplete(1),
        LevelAchieved(2);

        private final int value;
        AnalyticsSpecialEvent(int value) { this.value = value; }
        public int getValue() { return value; }

        /**
         * Unknown numbers return null.
         */
        public static AnalyticsSpecialEvent fromInteger(int value) {
            for (AnalyticsSpecialEvent event : values()) {
                if (event.value == value)
                    return event;
            }
            return null;
        }
    }

    public static class CISNativeDeviceInfo {
        public String model;
        public String systemVersion;
    }

    public static class CISNativeLocaleInfo {
        public String language;
        public String country;
    }

    public static class CISNativeUnitTestStatus {
    }
}
