/*
 * Declares the Retrofit calls the app makes to its server: login, registration, password reset,
 * feedback, the species list, photo upload and posting an observation entry. Retrofit builds the
 * implementation from these annotations, and each method returns an unexecuted Call that the
 * caller must execute or enqueue.
 */
package com.app.rusmammals.services;

import com.app.rusmammals.dtos.AuthorizeDTO;
import com.app.rusmammals.dtos.EmailDTO;
import com.app.rusmammals.dtos.EntryDTO;
import com.app.rusmammals.dtos.FeedbackDTO;
import com.app.rusmammals.dtos.RegistrationDTO;
import com.app.rusmammals.dtos.SpecieDTO;
import com.app.rusmammals.dtos.TokenDTO;

import okhttp3.MultipartBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

/**
 * REST API of the project's server. Paths are relative to BaseActivity.SERVER_PREFIX; token
 * parameters are the whole Authorization header, "Bearer <token>".
 */
public interface InternetClient {

    /**
     * Takes no Authorization header, since its TokenDTO answer is what the other calls later send,
     * prefixed with "Bearer ", as theirs.
     */
    @POST("api/v1/auth/login/")
    Call<TokenDTO> postAuth(@Body AuthorizeDTO authorizeDTO);

    @POST("api/v1/auth/registration/")
    Call<Object> postRegistration(@Body RegistrationDTO registrationDTO);

    @POST("api/v1/auth/password/reset/")
    Call<Object> postForgetPassword(@Body EmailDTO emailDTO);

    @POST("api/v1/feedback/")
    Call<Object> postFeedback(@Header("Authorization") String token, @Body FeedbackDTO feedbackDTO);

    @GET("api/v1/species/")
    Call<SpecieDTO[]> getSpecies(@Header("Authorization") String token);

    /**
     * Each of the three arguments is sent as its own part of one multipart/form-data body, in the
     * order given.
     */
    @Multipart
    @POST("api/v1/photo/")
    Call<Object> postPhoto(@Header("Authorization") String token, @Part MultipartBody.Part uuid,
                           @Part MultipartBody.Part requestUuid, @Part MultipartBody.Part photo);

    /**
     * The answer carries the new entry's server id under "id".
     */
    @POST("api/v1/data/")
    Call<Object> postEntry(@Header("Authorization") String token, @Body EntryDTO entryDTO);
}
