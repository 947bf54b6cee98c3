package com.elvalio.itelmobiledialer.signalling;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * What the operator's provisioning server tells about an operator code. The service caches it as
 * the file STUN_INFO_<op code>[_<index>], which SettingsActivity reads back.
 */
public class StunInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public String operatorName = "";
    public ArrayList<String> operatorWebsite = new ArrayList<>();
    public String billingUrl = "";
    public boolean VOIP = true;
    public boolean AUTO_PROVISION;
    public boolean CALLTHROUGH;
    public boolean mandatoryAutoUpdate;
    // branding (BrandingManager.saveSettings)
    public boolean enableCustomization;
    public String imageDownloadURL;
    public long imageChecksum;
    public long splashDuration;
    // call-through: country labels and their access numbers are parallel, as are language and languageId
    public ArrayList<String> country = new ArrayList<>();
    public ArrayList<String> accessNumbers = new ArrayList<>();
    public String defaultAccessNumber = "";
    public ArrayList<String> language = new ArrayList<>();
    public ArrayList<String> languageId = new ArrayList<>();
    public String defaultLanguage = "";
    // 0 none, 1 PIN, 2 PIN and password
    public int DID_AUTHENTICATION_TYPE;
    // sign-up
    public ArrayList<String> signupNumbers = new ArrayList<>();
    public boolean imeiSignupEnabled;
}
