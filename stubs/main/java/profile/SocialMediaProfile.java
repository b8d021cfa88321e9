/* Stand-in for the sign-in SDK's linked profile (a sign-in service, not rebuilt), made from the server's answer. */
package profile;

import com.ixtefen.sdkunity.ProfileModels;
import com.zalsabex.sdk.sns.networking.model.SocialMediaProfileResponse;

public class SocialMediaProfile extends ProfileModels.LinkedProfile {
    public SocialMediaProfile(SocialMediaProfileResponse response) {
        super(response.getName(), response.getPlatformUID(), response.getPlatform(), response.getIcon(),
                response.getWebUrl(), response.getAndroidUrl(), response.getUpdateTime(), response.isTokenValid());
    }
}
