/*
 * Declares the Retrofit endpoints of the distribution server: a project's application data, its
 * zipped resources, any project file by relative path, and a form-posted purchase. Each call takes
 * the base identifying values as query or form fields.
 */
package com.allalin.articlelibrary.data.retrofit.base;

import com.allalin.articlelibrary.data.room.models.relation.TWXProjectWithRelations;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;

/**
 * The distribution server's API, relative to its base URL.
 */
public interface TWXDistributionApi {
    @GET("projects/{id}/application")
    Call<TWXProjectWithRelations> application(@Path("id") String projectId, @QueryMap Map<String, String> params,
                                              @Query("entitlement_token") String entitlementToken, @Query("api_version") int apiVersion);

    @Streaming
    @GET("projects/{id}/resources")
    Call<ResponseBody> resources(@Path("id") String projectId, @QueryMap Map<String, String> params);

    @Streaming
    @GET("projects/{id}/{uri}")
    Call<ResponseBody> uriForDownload(@Path("id") String projectId, @Path(value = "uri", encoded = true) String relativeUri,
                                      @QueryMap Map<String, String> params);

    @FormUrlEncoded
    @POST("projects/{id}/purchase")
    Call<Void> purchase(@FieldMap Map<String, String> baseValues, @Field("products") String products,
                        @Field("project_id") String projectIdField, @Path("id") String projectId);
}
