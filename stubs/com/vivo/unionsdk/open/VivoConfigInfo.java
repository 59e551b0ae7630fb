// Stand-in for the vivo union SDK's config (a billing service that can't be had here). Not part
// of the built jar.
package com.vivo.unionsdk.open;

public class VivoConfigInfo {
    public boolean mPassPrivacy;

    public void setPassPrivacy(boolean passPrivacy) {
        mPassPrivacy = passPrivacy;
    }
}
