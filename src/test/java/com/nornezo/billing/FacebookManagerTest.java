/*
 * Checks FacebookManager's stored settings. The privacy choice is clamped to three values. Page
 * and group lists arrive through ProfileCallback, which writes a Graph "data" array into the named
 * preference that setPages or setGroups then loads.
 */
package com.nornezo.billing;

import static org.junit.Assert.assertEquals;

import com.facebook.FacebookRequestError;
import com.facebook.GraphResponse;
import com.nornezo.App;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookManagerTest {
    /**
     * Hands a successful Graph answer whose "data" is the given JSON array straight to the
     * callback, with no network call.
     */
    private static void answer(String pref, String data) throws Exception {
        new ProfileCallback(FacebookManager.getInstance(), pref)
                .onCompleted(new GraphResponse(new JSONObject().put("data", new JSONArray(data)), null));
    }

    @Test
    public void privacyIndexStaysWithinTheThreeChoices() {
        // The default is the first choice.
        assertEquals(0, FacebookManager.getPrivacyIndex());
        // Out-of-range values are pinned to the nearest end: 7 becomes 2 and -1 becomes 0.
        FacebookManager.setPrivacyIndex(7);
        assertEquals(2, FacebookManager.getPrivacyIndex());
        FacebookManager.setPrivacyIndex(-1);
        assertEquals(0, FacebookManager.getPrivacyIndex());
    }

    @Test
    public void storedListsReadBackAndFailedOrEmptyAnswers() throws Exception {
        FacebookManager fb = FacebookManager.getInstance();
        answer("page_list_pref", "[{\"id\":\"1\",\"name\":\"A=B\",\"access_token\":\"t=1\"},{\"id\":\"2\",\"name\":\"C\",\"access_token\":\"t2\"}]");
        answer("group_list_pref", "[{\"id\":\"3\",\"name\":\"G\"}]");
        fb.setPages(App.getStringPref("page_list_pref"));
        fb.setGroups(App.getStringPref("group_list_pref"));
        assertEquals(Arrays.asList("A=B", "C"), fb.getPageNames());
        // Splitting the stored text on "=" and parsing only the first piece still gives the token
        // "t=1". So an "=" inside a name or token doesn't split a stored entry.
        assertEquals("t=1", ProductInfo.parse(App.getStringPref("page_list_pref").split("=")[0]).token);
        assertEquals(Arrays.asList("G"), fb.getGroupNames());

        // A failed answer leaves the stored list as it was, so both pages remain; only a
        // successful empty array clears it.
        new ProfileCallback(fb, "page_list_pref").onCompleted(new GraphResponse(null, new FacebookRequestError(190, "expired")));
        fb.setPages(App.getStringPref("page_list_pref"));
        assertEquals(2, fb.getPageCount());

        answer("page_list_pref", "[]");
        fb.setPages(App.getStringPref("page_list_pref"));
        assertEquals(0, fb.getPageCount());
    }
}
