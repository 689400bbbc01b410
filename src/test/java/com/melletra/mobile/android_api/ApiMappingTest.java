/*
 * Tests the network mapping against a MockWebServer that serves canned answers to a one-method
 * Retrofit service. It covers how responses become Resource values through
 * ApiSTMapperKt.resourceFromResponse, how KnownError maps an HTTP code and an error_code string to
 * an error enum, how NetworkUtils.awaitCallback turns an enqueued call into one ApiSTResponse, and
 * how CustomPrefixes reads and writes JSON. Each test gets its own server, started in start and
 * shut down in stop. Each answer is queued right before the request that consumes it.
 */
package com.melletra.mobile.android_api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.melletra.mobile.android_api.model.common.ApiErrorSTResponse;
import com.melletra.mobile.android_api.model.common.ApiSTResponse;
import com.melletra.mobile.android_api.model.common.ApiSpecificErrorSTResponse;
import com.melletra.mobile.android_api.model.common.ApiSuccessSTResponse;
import com.melletra.mobile.android_api.model.common.CustomPrefixes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;

public class ApiMappingTest {
    /**
     * Gson fills name from the body's "name" key; one field is enough to tell a parsed success
     * from a failure.
     */
    public static class Item {
        String name;
    }

    interface Service {
        @GET("item")
        Call<Item> item();
    }

    /**
     * JUnit makes a new instance per test method, so each test gets a fresh server with an empty
     * answer queue.
     */
    private final MockWebServer server = new MockWebServer();
    private Service service;

    @Before
    public void start() throws Exception {
        server.start();
        // The direct executor runs Retrofit callbacks on whichever thread completes the call, so
        // await only has to poll an AtomicReference and needs no looper to drive it.
        Executor direct = Runnable::run;
        service = new Retrofit.Builder().baseUrl(server.url("/")).callbackExecutor(direct)
                .addConverterFactory(GsonConverterFactory.create()).build().create(Service.class);
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    /** Rethrows the call's IOException unwrapped, as the Kotlin block would. */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> retrofit2.Response<Item> rethrow(Throwable error) throws E {
        // The cast to the type variable is unchecked and erased, so the throw compiles as one of
        // E. At the call site E is inferred as a RuntimeException, which lets the checked
        // IOException leave the lambda without a throws clause and reach resourceFromResponse as
        // the same exception, not wrapped.
        throw (E) error;
    }

    private Resource<Item> callItem() {
        return ApiSTMapperKt.resourceFromResponse(() -> {
            try {
                // execute runs the request synchronously on the test thread.
                return service.item().execute();
            } catch (java.io.IOException e) {
                // This never returns normally; the return only satisfies the lambda's declared
                // result type.
                return rethrow(e);
            }
        });
    }

    private Resource<Item> resource(MockResponse answer) {
        // MockWebServer answers requests in the order they were queued, so this call consumes
        // exactly the answer queued just before it.
        server.enqueue(answer);
        return callItem();
    }

    @Test
    public void resourcesFollowTheAnswer() throws Exception {
        // With no response code set, the answer is a 200, which becomes a success carrying the
        // parsed Item.
        Resource<Item> success = resource(new MockResponse().setBody("{\"name\":\"a\"}"));
        assertEquals("a", success.getData().name);

        Resource<Item> known = resource(new MockResponse().setResponseCode(404)
                .setBody("{\"error_code\":\"1001\",\"error_message\":\"missing\"}"));
        // A 404 with a known error_code becomes SpecificError, carrying the mapped enum, the HTTP
        // code and the error_message text.
        assertTrue(known instanceof Resource.SpecificError);
        SpecificErrorData specific = known.getSpecificErrorData();
        assertEquals(OtherError.OBJECT_NOT_FOUND, specific.getNetworkKnownException());
        assertEquals(404, specific.getHttpCode());
        assertEquals("missing", specific.getErrorMessage());

        String zero = "{\"error_code\":\"0\",\"error_message\":\"?\"}";
        // Code "0" maps to UNKNOWN_ERROR, so even inside the 4xx range the result falls back to
        // plain error data with the HTTP code and the raw body text.
        Resource<Item> codeZero = resource(new MockResponse().setResponseCode(400).setBody(zero));
        assertEquals(new ErrorDataDto(400, zero), codeZero.getErrorData());
        String serverSide = "{\"error_code\":\"1001\",\"error_message\":\"x\"}";
        // The known code 1001 at HTTP 500 lies outside the range that KnownError maps (see the 399
        // and 500 checks below), so it also yields plain error data.
        assertEquals(new ErrorDataDto(500, serverSide),
                resource(new MockResponse().setResponseCode(500).setBody(serverSide)).getErrorData());
        // A body that is not JSON at all falls back the same way and keeps its raw text.
        assertEquals(new ErrorDataDto(400, "<html>"),
                resource(new MockResponse().setResponseCode(400).setBody("<html>")).getErrorData());
    }

    @Test
    public void aFailedConnectionIsAnErrorWithCodeMinusOne() throws Exception {
        // With the server already shut down, the connection fails and execute throws an
        // IOException; rethrow passes it on, and the mapping reports code -1 with a message
        // starting "Network Exception: ".
        server.shutdown();
        Resource<Item> failed = callItem();
        assertTrue(failed instanceof Resource.Error);
        assertEquals(-1, failed.getErrorData().getCode());
        assertTrue(failed.getErrorData().getErrorMessage().startsWith("Network Exception: "));
    }

    @Test
    public void exceptionTypesFollowTheTable() {
        // Each row pairs an error_code with the enum constant name expected at HTTP 422. Names are
        // compared because the codes map into several enum types: api.not_available and
        // sso.not_available share the name NOT_AVAILABLE but belong to ApiError and SsoError. An
        // unlisted code such as "anything" gives KNOWN_VALIDATION_ERROR.
        String[][] table = {
                {"9200", "NO_VALID_CALIB_SESSION"}, {"1001", "OBJECT_NOT_FOUND"}, {"1002", "MULTIPLE_FOUND"},
                {"9001", "INVALID_API_VERSION"}, {"9000", "OUTDATED_API_VERSION"},
                {"api.not_available", "NOT_AVAILABLE"}, {"login.deactivated", "DEACTIVATED"},
                {"api.feature_not_available", "FEATURE_NOT_AVAILABLE"}, {"sso.not_available", "NOT_AVAILABLE"},
                {"sso.integration_not_configured", "INTEGRATION_NOT_CONFIGURED"},
                {"sso.auth_required", "AUTH_REQUIRED"}, {"sso.error", "ERROR"},
                {"sso.provider_error", "PROVIDER_ERROR"}, {"login.failed", "FAILED"},
                {"anything", "KNOWN_VALIDATION_ERROR"}, {"0", "UNKNOWN_ERROR"},
        };
        for (String[] row : table) {
            // row[0] serves as the assertion message, so a failure names the error_code that
            // mismatched.
            assertEquals(row[0], row[1], ((Enum<?>) KnownError.getExceptionType(422, row[0])).name());
        }
        // The HTTP code bounds the mapping: 400 and 499 still map, while 399 and 500 give
        // UNKNOWN_ERROR even for a listed code.
        assertEquals(SsoError.NOT_AVAILABLE, KnownError.getExceptionType(400, "sso.not_available"));
        assertEquals(ApiError.NOT_AVAILABLE, KnownError.getExceptionType(499, "api.not_available"));
        assertEquals(OtherError.UNKNOWN_ERROR, KnownError.getExceptionType(500, "1001"));
        assertEquals(OtherError.UNKNOWN_ERROR, KnownError.getExceptionType(399, "1001"));
    }

    /** Runs NetworkUtils.awaitCallback over a real call, the way a coroutine would. */
    @SuppressWarnings("unchecked")
    private ApiSTResponse<Item> await(MockResponse answer) {
        server.enqueue(answer);
        AtomicReference<Object> result = new AtomicReference<>();
        // awaitCallback is a Kotlin suspend function, so from Java it takes a Continuation as its
        // extra last argument; resumeWith stores whatever value the coroutine resumes with.
        NetworkUtils.<Item>awaitCallback(callback -> {
            service.item().enqueue(callback);
            return kotlin.Unit.INSTANCE;
        }, new Continuation<Object>() {
            @Override
            public CoroutineContext getContext() {
                return EmptyCoroutineContext.INSTANCE;
            }

            @Override
            public void resumeWith(Object value) {
                result.set(value);
            }
        });
        // enqueue returns at once and the answer arrives on another thread, so this loop polls for
        // at most 500 × 10 ms = 5 s; on timeout the method returns null.
        for (int i = 0; i < 500 && result.get() == null; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return (ApiSTResponse<Item>) result.get();
    }

    @Test
    public void simplifiedCallbacksGiveOneResponseEach() {
        ApiSTResponse<Item> success = await(new MockResponse().setBody("{\"name\":\"b\"}"));
        assertEquals("b", ((ApiSuccessSTResponse<Item>) success).getBody().name);

        // A 503 with a non-JSON body becomes ApiErrorSTResponse, whose error code is the HTTP
        // status and whose message is the raw body.
        ApiSTResponse<Item> error = await(new MockResponse().setResponseCode(503).setBody("down"));
        assertEquals(503, ((ApiErrorSTResponse<Item>) error).getErrorData().getErrorCode());
        assertEquals("down", ((ApiErrorSTResponse<Item>) error).getErrorData().getErrorMessage());

        // login.failed at 401, inside the mapped 4xx range, becomes a specific error with
        // LoginError.FAILED, and the original error_code and message stay attached.
        ApiSTResponse<Item> specific = await(new MockResponse().setResponseCode(401)
                .setBody("{\"error_code\":\"login.failed\",\"error_message\":\"bad password\"}"));
        // This SpecificErrorData is the model.common class, distinct from the same-named class in
        // this package that the Resource test uses, hence the full name.
        com.melletra.mobile.android_api.model.common.SpecificErrorData data =
                ((ApiSpecificErrorSTResponse<Item>) specific).getErrorData();
        assertEquals(LoginError.FAILED, data.getNetworkException());
        assertEquals("login.failed", data.getSpecificError().getErrorCode());
        assertEquals("bad password", data.getSpecificError().getErrorMessage());

        // DISCONNECT_AT_START closes the socket before any answer is sent, so the call fails and
        // is reported with error code -1, as on the Resource path.
        ApiSTResponse<Item> noAnswer = await(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        assertEquals(-1, ((ApiErrorSTResponse<Item>) noAnswer).getErrorData().getErrorCode());
    }

    @Test
    public void customPrefixesReadWithLowercaseKeysAndRegexDefaults() {
        CustomPrefixes prefixes = new Gson().fromJson("{\"format\":2,\"prefixes\":{"
                + "\"HTTPS://Brand.example/\":{\"api\":\"api.brand\",\"code_space\":\"brand\","
                + "\"regex\":{\"pattern\":\"^(x)(y)$\",\"id_group\":2}},"
                + "\"https://plain.example/\":{\"api\":\"api.plain\",\"regex\":{\"id_group\":3}},"
                + "\"https://none.example/\":{\"regex\":null}}}", CustomPrefixes.class);
        assertEquals(2, prefixes.getFormat());
        CustomPrefixes.Params brand = prefixes.getPrefixes().get("https://brand.example/");
        assertEquals("brand", brand.getCodeSpace());
        assertEquals("^(x)(y)$", brand.getRegex().getPattern());
        assertEquals(2, brand.getRegex().getIdGroup());
        // A regex with a pattern but no custom key group gets -1 for that group.
        assertEquals(-1, brand.getRegex().getCustomKeyGroup());
        // without a pattern the groups read are dropped for the defaults
        CustomPrefixes.Regex plain = prefixes.getPrefixes().get("https://plain.example/").getRegex();
        assertEquals(new CustomPrefixes.Regex().getPattern(), plain.getPattern());
        // The id_group of 3 in the JSON ends up as 1, the same value a new Regex holds.
        assertEquals(1, plain.getIdGroup());
        assertEquals(2, plain.getCustomKeyGroup());
        // An explicit null regex stays null and does not take the defaults.
        assertNull(prefixes.getPrefixes().get("https://none.example/").getRegex());

        CustomPrefixes empty = new CustomPrefixes();
        empty.setPrefixes(new HashMap<>());
        // With an empty map, serialising writes format 0 but leaves out prefixes entirely, so
        // reading the JSON back gives null prefixes rather than an empty map.
        assertTrue(new Gson().toJson(empty).contains("\"format\":0"));
        assertTrue(!new Gson().toJson(empty).contains("prefixes"));
        assertNull(new Gson().fromJson(new Gson().toJson(empty), CustomPrefixes.class).getPrefixes());
    }
}
