// Stand-in for the Google Mobile Ads SDK's AdRequest (Google Play services ads): the targeting an
// ad request carries. With no ad server on these machines, a request always fails to load with
// ERROR_CODE_NETWORK_ERROR.
package com.google.android.gms.ads;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public final class AdRequest {

    public static final String DEVICE_ID_EMULATOR = "emulator";
    public static final int ERROR_CODE_NETWORK_ERROR = 2;

    private AdRequest() {
    }

    public static final class Builder {

        private final Set<String> testDevices = new HashSet<>();
        private int gender;
        private Date birthday;

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public Builder setGender(int gender) {
            this.gender = gender;
            return this;
        }

        public Builder setBirthday(Date birthday) {
            this.birthday = birthday;
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
