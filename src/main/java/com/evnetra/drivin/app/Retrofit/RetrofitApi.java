/*
 * Declares the HTTP endpoints of the mobile backend and of external map lookups as a Retrofit
 * service interface. Retrofit builds the implementation from the annotations, and each method
 * returns a Call that the caller runs. Paths that begin with a slash replace the path part of the
 * client's base URL, the place paths without one are appended to it, and @Url methods take a whole
 * URL. Most backend routes are scoped by an organization id in the path. Query parameters declared
 * as Integer or Boolean are left out of the URL when passed null.
 */
package com.evnetra.drivin.app.Retrofit;

import com.google.gson.JsonObject;
import com.evnetra.drivin.app.Chat.CreateGroupChannelActivity;
import com.evnetra.drivin.app.activities.AssignOrderActivity;
import com.evnetra.drivin.app.activities.AvailabilityActivity;
import com.evnetra.drivin.app.activities.GiveActivity;
import com.evnetra.drivin.app.activities.ReceiveActivity;
import com.evnetra.drivin.app.activities.UploadActivity;
import com.evnetra.drivin.app.model.Checklist.ChecklistResponse;
import com.evnetra.drivin.app.model.Checklist.ChecklistResult;
import com.evnetra.drivin.app.model.PruebaResponse;
import com.evnetra.drivin.app.model.autocompleteplace.Predictions;
import com.evnetra.drivin.app.services.TrackingService;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface RetrofitApi {

    /**
     * Form-encoded POST to a URL given by the caller. accion is sent as the modaccion form field
     * and token as the Authorization header.
     */
    @FormUrlEncoded
    @POST
    Call<PruebaResponse> prueba(
            @Url String url,
            @Field("modaccion") String accion,
            @Header("Authorization") String token
    );

    @POST
    Call<JsonObject> notificate(
            @Path("organization_id") int organization_id,
            @Path("id") int id,
            @Header("Authorization") String token,
            @Query("installation_id") String installation_id,
            int trip_id,
            int vt_id
    );

    //busca geolocalización por ID de la dirección
    @GET("place/details/json")
    Call<JsonObject> getPlacesDetail (
            @Query("reference") String placeId,
            @Query("sensor") boolean sensor,
            @Query("language") String language,
            @Query("key") String apiKey
    );

    //se utiliza para autocompletar
    @GET("place/autocomplete/json")
    Call<Predictions> getPlacesAutoComplete (
            @Query("input") String input,
            @Query("types") String types,
            @Query("language") String language,
            @Query("key") String apiKey,
            @Query("components")  String components,
            @Query("channel") String channel,
            @Query("sessiontoken") String sessiontoken
    );

    /**
     * ApiClient's authenticator calls this to get a fresh token. The body is a JSON object whose
     * user member holds email and password, and the response it reads carries the token at
     * auth_token.token. current_time is the caller's clock in milliseconds, sent as text.
     */
    @POST("/api/mobile/v3/sessions.json")
    Call<JsonObject> login (
        @Query("current_time") String currentTime,
        @Body JsonObject user
    );

    /**
     * Alternative login that sends a token as a query parameter along with the user body, at a
     * separate sessions path.
     */
    @POST("/api/mobile/v3/sessions/alt_login.json")
    Call<JsonObject> alt_login (
            @Query("current_time") String current_time,
            @Query("token") String token,
            @Body JsonObject user
    );

    //Credencial: 1. Obtener si existe el esquema
    @GET("/api/mobile/v2/organizations/{organization_id}/schemas")
    Call<JsonObject> getSchemas(
            @Path("organization_id") int org_id,
            @Query("same_day") Boolean same_day
    ) ;

    /**
     * schema_id and available travel in the query string, while the body carries the user JSON.
     */
    @PUT("/api/mobile/v2/organizations/{organization_id}/same_day/available")
    Call<JsonObject> putAvailable(
            @Path("organization_id") int org_id,
            @Query("schema_id") int schema_id,
            @Query("available") boolean available,
            @Body JsonObject user
    );

    //Credencial: 2. Obtener rutas sin asignar
    @GET("/api/mobile/v2/organizations/{organization_id}/orders")
    Call<AssignOrderActivity.OrderResponse> getUnassignedOrders(
            @Path("organization_id") int org_id,
            @Query("code") String code,
            @Query("schema_id") int schema_id,
            @Query("route_id") Integer route_id
    );

    //Credencial: 2. Obtener rutas sin asignar POST
    @POST("/api/mobile/v2/organizations/{organization_id}/orders/self_assign")
    Call<JsonObject> postUnassignedOrders(
            @Path("organization_id") int org_id,
            @Query("schema_id") int schema_id,
            @Query("route_id") Integer route_id,
            @Body JsonObject assignBody
            );

    //GPS UPDATE LOCATION
    @POST("/api/mobile/v2/events.json")
    Call<JsonObject> sendGpsLocation (
            @Query("current_time") long currentTime,
            @Body TrackingService.GpsEvents body
    );

    /**
     * Same endpoint as the overload above, differing only in the body type. The server receives
     * whatever shape the GpsEvents class that is passed serializes to.
     */
    @POST("/api/mobile/v2/events.json")
    Call<JsonObject> sendGpsLocation (
            @Query("current_time") long currentTime,
            @Body AvailabilityActivity.GpsEvents body
    );

    //POST NEW LEAD
    @POST("/api/mobile/v2/organizations/{organization_id}/orders")
    Call<JsonObject> postCreateOrder(
            @Path("organization_id") int org_id,
            @Body JsonObject body
    );

    /**
     * Posts a checklist result for one vehicle result trip. The ChecklistResult object is turned
     * into JSON by the client's Gson converter.
     */
    @POST("/api/mobile/v2/organizations/{organization_id}/vehicle_result_trips/{vrt_id}/checklist_results")
    Call<JsonObject> postForm(
            @Path("organization_id") int org_id,
            @Path("vrt_id") int vrt_id,
            @Body ChecklistResult checkResult
            );

    /**
     * Fetches the trip's checklists, parsed directly into ChecklistResponse rather than a raw
     * JsonObject.
     */
    @GET("/api/mobile/v2/organizations/{organization_id}/vehicle_result_trips/{vrt_id}/checklists")
    Call<ChecklistResponse> getForm (
            @Path("organization_id") int org_id,
            @Path("vrt_id") int vrt_id,
            @Query("code") String code
    );

    //GIVE ACTIVITY API CALLS
    //GET OPERATIONS
    @GET("/api/mobile/v2/organizations/{organization_id}/give")
    Call<JsonObject> getOperationsToReceive(
            @Path("organization_id") int org_id
    );

    /**
     * order_id is an Integer, so passing null drops the query parameter entirely.
     */
    @GET("/api/mobile/v2/organizations/{organization_id}/orders/order_document")
    Call<JsonObject> getOrderDocument(
            @Path("organization_id") int org_id,
            @Query("order_id") Integer order_id
    );

    /**
     * Uses the same give path as the PUT below: this GET reads the operation with that id, and the
     * PUT submits a ReceiveActivity.Give_operation body for it.
     */
    @GET("/api/mobile/v2/organizations/{organization_id}/give/{id}")
    Call<JsonObject> getOrdersToReceive(
            @Path("organization_id") int org_id,
            @Path("id") int id
    );

    //GIVE ORDER ID
    @PUT("/api/mobile/v2/organizations/{organization_id}/give/{id}")
    Call<JsonObject> putOrdersToReceive(
            @Path("organization_id") int org_id,
            @Path("id") int id,
            @Body ReceiveActivity.Give_operation op
    );

    //GIVE ORDER LIST
    @PUT("/api/mobile/v2/organizations/{organization_id}/vehicle_results/{route_id}/give")
    Call<JsonObject> giveOrders(
            @Path("organization_id") int org_id,
            @Path("route_id") int route_id,
            @Body GiveActivity.vehicle_result orders
    );

    /**
     * A GET with both ids in the path and no query or body. The trip id fills the vrt segment.
     */
    @GET("/api/mobile/v2/organizations/{organization_id}/vehicle_result_trips/{vrt}/confirm_start")
    Call<JsonObject> getGuideLipigas (
            @Path("organization_id") int org_id,
            @Path("vrt") int vrt_id
    );

    /**
     * Sends an UploadActivity.RequestBodyImage as the body to the route's check_images endpoint.
     */
    @PUT("/api/mobile/v2/organizations/{organization_id}/vehicle_results/{route_id}/check_images")
    Call<JsonObject> check_images (
            @Path("organization_id") int org_id,
            @Path("route_id") int route_id,
            @Body UploadActivity.RequestBodyImage images
    );

    /**
     * assign_assistant and accept_route have the same shape: the route id in the path and a
     * free-form JsonObject body. They differ only in the final path segment.
     */
    @PUT("/api/mobile/v2/organizations/{organization_id}/vehicle_results/{route_id}/assign_assistant")
    Call<JsonObject> assign_assistant (
            @Path("organization_id") int org_id,
            @Path("route_id") int route_id,
            @Body JsonObject route_ids
    );

    @PUT("/api/mobile/v2/organizations/{organization_id}/vehicle_results/{route_id}/accept_route")
    Call<JsonObject> accept_route (
            @Path("organization_id") int org_id,
            @Path("route_id") int route_id,
            @Body JsonObject route_ids
    );

    /**
     * Unlike the two calls above, there is no route id in the path, so the routes are identified
     * only by the body.
     */
    @PUT("/api/mobile/v2/organizations/{organization_id}/vehicle_results/assign")
    Call<JsonObject> assign_route (
            @Path("organization_id") int org_id,
            @Body JsonObject route_ids
    );

    /**
     * The caller supplies the whole URL, which replaces the base URL entirely, and the response is
     * read as raw JSON.
     */
    @GET
    Call<JsonObject> directionsOSRM(@Url String urlG);

    /**
     * Returns the organization's chat access token as raw JSON.
     */
    @GET("/api/mobile/v2/organizations/{organization_id}/chat/token")
    Call<JsonObject> getTwilioToken (
            @Path("organization_id") int org_id
    );

    /**
     * The body is a CreateGroupChannelActivity.JoinChannelRequest serialized by Gson.
     */
    @PUT("/api/mobile/v2/organizations/{organization_id}/chat/join_channel")
    Call<JsonObject> joinChannel (
            @Path("organization_id") int org_id,
            @Body CreateGroupChannelActivity.JoinChannelRequest body
    );

    @GET("/api/mobile/v2/organizations/{organization_id}/users")
    Call<JsonObject> getSupervisorIds (
            @Path("organization_id") int org_id
    );

    /**
     * recycler_id is a String path segment that Retrofit URL-encodes, so a slash inside it is sent
     * as %2F instead of splitting the path. vehicle_result_id is an int, so it is always sent.
     */
    @GET("/api/mobile/v2/organizations/{organization_id}/address_scenarios/{recycler_id}")
    Call<JsonObject> getAddressScenario (
        @Path("organization_id") int org_id,
        @Path("recycler_id") String recycler_id,
        @Query("vehicle_result_id") int vehicle_result_id
    );

    /**
     * Image deletion uses PUT with the target described in the JSON body. The .json suffix is part
     * of the fixed path, and the order variant below differs only in its final segment.
     */
    @PUT("/api/mobile/v2/organizations/{organization_id}/images/delete_address_image.json")
    Call<JsonObject> deleteAddressImage(
            @Path("organization_id") int org_id,
            @Body JsonObject body
    );

    @PUT("/api/mobile/v2/organizations/{organization_id}/images/delete_order_image.json")
    Call<JsonObject> deleteOrderImage(
            @Path("organization_id") int org_id,
            @Body JsonObject body
    );

    /**
     * The start, accept and finish trip calls share one shape: organization and trip ids in the
     * path and a free-form JsonObject body. Only the last path segment differs.
     */
    @PUT("/api/mobile/v2/organizations/{organization_id}/vehicle_result_trips/{vrt}/start")
    Call<JsonObject> startTrip (
            @Path("organization_id") int org_id,
            @Path("vrt") int vrt_id,
            @Body JsonObject request_body
    );

    @PUT("/api/mobile/v2/organizations/{organization_id}/vehicle_result_trips/{vrt}/accept")
    Call<JsonObject> acceptTrip (
            @Path("organization_id") int org_id,
            @Path("vrt") int vrt_id,
            @Body JsonObject request_body
    );

    @PUT("/api/mobile/v2/organizations/{organization_id}/vehicle_result_trips/{vrt}/finish")
    Call<JsonObject> finishTrip (
            @Path("organization_id") int org_id,
            @Path("vrt") int vrt_id,
            @Body JsonObject request_body
    );

    /**
     * The OTP code is sent in the query string. This PUT declares no body parameter.
     */
    @PUT("/api/mobile/v2/organizations/{organization_id}/address_scenarios/{address_scenario_id}/otp_delivery")
    Call<JsonObject> validateOTPcode (
            @Path("organization_id") int org_id,
            @Path("address_scenario_id") int address_scenario_id,
            @Query("code") String otp_code
    );

    /**
     * Authorizes a visit for one address scenario. Details of the authorization go in the
     * JsonObject body.
     */
    @PUT("/api/mobile/v2/organizations/{organization_id}/address_scenarios/{address_scenario_id}/authorize")
    Call<JsonObject> authVisit (
            @Path("organization_id") int org_id,
            @Path("address_scenario_id") int address_scenario_id,
            @Body JsonObject request_body
    );

    /**
     * Reads a route's liter quantity with both ids in the path and nothing else sent.
     */
    @GET("/api/mobile/v2/organizations/{organization_id}/vehicle_results/{route_id}/liter_quantity")
    Call<JsonObject> getLiterQuantity(
            @Path("organization_id") int org_id,
            @Path("route_id") int route_id
    );

    //get the masked call for this address_scenario_id
    @GET("/api/mobile/v2/organizations/{organization_id}/masking_call")
    Call<JsonObject> getMaskedAddressCall(
            @Path("organization_id") int org_id,
            @Query("address_scenario_id") int address_scenario_id,
            @Query("route_id") Integer route_id
    );

    //calls the order_id, getting back the forwarding number (forward_to)
    @GET("/api/mobile/v2/masking_call/{order_id}/call_forward")
    Call<JsonObject> getMaskedCall(
            @Path("order_id") int order_id,
            @Query("organization_id") int org_id,
            @Query("route_id") Integer route_id
    );
}
