/*
 * Declares a Retrofit GET request whose Call, once executed, yields the JSON twitter feed as a
 * TweetsResponse.
 */
package hr.meldevo.kadcekisa.android.widget.api;

import retrofit2.Call;
import retrofit2.http.GET;

public interface KadCeKisaService {
    @GET("twitter-feed/?format=json")
    Call<TweetsResponse> getTweets();
}
