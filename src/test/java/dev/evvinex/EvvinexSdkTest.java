/*
 * Drives the SDK end to end: each test calls methods on Spring AOP proxies of Steps and Service
 * that carry the operation and activity aspects, or feeds the buffers directly, then reads what
 * reaches the shared MockWebServer. setUp rebuilds the pipeline for each test with 100-event
 * batches flushed every 300 ms, so one test's events can arrive in one or more timed uploads.
 * receive and items parse each request, check its method, key and path, and flatten event batches
 * and exception reports into JSON nodes in arrival order. The assertions expect a call's start and
 * end events to arrive together once the call has finished, so inner calls come before the calls
 * that made them.
 */
package dev.evvinex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import dev.evvinex.annotations.Activity;
import dev.evvinex.annotations.RootOperation;
import dev.evvinex.aspect.ActivityAspect;
import dev.evvinex.aspect.OperationAspect;
import dev.evvinex.buffer.EventBuffer;
import dev.evvinex.buffer.ExceptionBuffer;
import dev.evvinex.client.HttpClient;
import dev.evvinex.event.builder.EventBuilder;
import dev.evvinex.interceptor.ActivityInterceptor;
import dev.evvinex.interceptor.OperationInterceptor;
import dev.evvinex.interceptor.VizMethodInterceptor;
import dev.evvinex.model.request.RequestContext;
import dev.evvinex.models.VizEvent;
import dev.evvinex.models.constants.EventStatus;
import dev.evvinex.models.constants.VizEventType;
import dev.evvinex.publisher.HttpEventPublisher;
import dev.evvinex.store.VizStore;

import java.net.InetAddress;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.aop.aspectj.annotation.AspectJProxyFactory;

/** Runs the jobs of the SDK as an application joins it, against a MockWebServer at API_SERVER. */
class EvvinexSdkTest {

    private static final int API_SERVER_PORT = 18089; // API_SERVER of the surefire configuration
    /**
     * Parses upload bodies only; it is separate from the mapper the SDK uses.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private static MockWebServer server;
    private HttpClient httpClient;
    private RequestContext requestContext;
    private Steps innerSteps;
    private Service service;

    /**
     * Chain of activities: outer calls inner on next, which must be a proxy; a call on this would
     * bypass the aspects, and the inner step would go untraced.
     */
    public static class Steps {
        private final Steps next;

        public Steps(Steps next) {
            this.next = next;
        }

        /**
         * Has no explicit name, so its events are named after the method, "outer".
         */
        @Activity
        public String outer(String text) {
            return next.inner(text) + "!";
        }

        /**
         * The annotation name replaces the method name: its events carry "innerStep".
         */
        @Activity(name = "innerStep")
        public String inner(String text) {
            return text.toUpperCase();
        }
    }

    /**
     * The traced entry points; other is a second proxied Service, used only by nested to call a
     * root operation from inside another one.
     */
    public static class Service {
        private final Steps steps;
        private final Service other;

        public Service(Steps steps, Service other) {
            this.steps = steps;
            this.other = other;
        }

        /**
         * Its events are named "greeting", from the annotation, not "greet".
         */
        @RootOperation(name = "greeting")
        public String greet(String name) {
            return "Hello " + name;
        }

        /**
         * Takes an object with no properties and returns nothing, so its end event carries the
         * VOID result.
         */
        @RootOperation
        public void ping(Object token) {
        }

        /**
         * For "abc" this returns "ABC!" + "ABC": outer traces an inner call through next, then
         * inner is called directly, giving three activities under one operation.
         */
        @RootOperation
        public String process(String text) {
            return steps.outer(text) + steps.inner(text);
        }

        /**
         * A root operation that calls another root operation; only this outer one is expected to
         * be traced.
         */
        @RootOperation
        public String nested() {
            return other.greet("x");
        }

        /**
         * Throws, so the end event is expected to be FAILED with a USER failure.
         */
        @RootOperation
        public void fail() {
            throw new IllegalStateException("boom");
        }

        /**
         * Returns a future that completes at least 200 ms later on another thread; the end event
         * is expected to follow the future's outcome, not the return of twice.
         */
        @RootOperation
        public CompletableFuture<Integer> twice(int value) {
            return CompletableFuture.supplyAsync(() -> {
                if (value < 0) {
                    throw new IllegalArgumentException("negative");
                }
                return value * 2;
            }, CompletableFuture.delayedExecutor(200, TimeUnit.MILLISECONDS));
        }

        /**
         * Reads VizStore while the operation runs, so the test can compare these ids with the ones
         * in the uploaded start event.
         */
        @RootOperation
        public String currentIds() {
            return VizStore.getOperationId() + "," + VizStore.getEventId();
        }
    }

    // One server for all tests: one stopped under an upload would make okhttp send it again to the next
    @BeforeAll
    static void startServer() throws Exception {
        server = new MockWebServer();
        ((QueueDispatcher) server.getDispatcher()).setFailFast(new MockResponse());
        // Binds loopback only, on the fixed port the SDK posts to.
        server.start(InetAddress.getByName("127.0.0.1"), API_SERVER_PORT);
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.shutdown();
    }

    /**
     * Builds a fresh pipeline for each test: buffers of 100 items flushed every 300 ms, behind one
     * interceptor shared by both aspects.
     */
    @BeforeEach
    void setUp() {
        httpClient = new HttpClient(new OkHttpClient());
        requestContext = RequestContext.builder().projectId("project-1").apiKey("key-1").build();
        VizMethodInterceptor methodInterceptor = new VizMethodInterceptor(new HttpEventPublisher(
                new EventBuffer(100, 300, httpClient, requestContext),
                new ExceptionBuffer(100, 300, httpClient, requestContext)));
        Object[] aspects = {new OperationAspect(new OperationInterceptor(methodInterceptor)),
                new ActivityAspect(new ActivityInterceptor(methodInterceptor))};
        // The innermost Steps has no next, so only inner may be called on it; outer would throw a
        // NullPointerException.
        innerSteps = proxy(new Steps(null), aspects);
        // The outer Steps reaches inner through the innerSteps proxy, so that nested call is
        // intercepted too.
        Steps steps = proxy(new Steps(innerSteps), aspects);
        // The Service held as other has no steps, so only greet may be called on it.
        service = proxy(new Service(steps, proxy(new Service(null, null), aspects)), aspects);
    }

    @Test
    void tracesRootOperation() throws Exception {
        assertEquals("Hello Ada", service.greet("Ada"));
        service.ping(new Object());

        // Two calls give two events each, start then end, greet before ping.
        List<JsonNode> events = receive(4);
        JsonNode start = events.get(0);
        JsonNode end = events.get(1);
        assertEquals("OPERATION", start.get("eventType").asText());
        assertEquals("greeting", start.get("name").asText());
        assertEquals("IN_PROGRESS", start.get("status").asText());
        assertEquals("name", start.at("/inputs/0/name").asText());
        assertEquals("Ada", start.at("/inputs/0/value").asText());
        assertTrue(start.get("startTime").isNumber());
        assertEquals(start.get("eventId"), start.get("operationId"));
        assertTrue(start.get("parentId").isNull());
        assertEquals("SUCCESS", end.get("status").asText());
        assertEquals("String", end.at("/output/name").asText());
        assertEquals("Hello Ada", end.at("/output/value").asText());
        assertTrue(end.get("endTime").isNumber());
        assertEquals(start.get("eventId"), end.get("eventId"));

        assertEquals("ping", events.get(2).get("name").asText());
        // An object with no properties comes through as {} instead of failing the event.
        assertEquals("{}", events.get(2).at("/inputs/0/value").toString());
        assertEquals("void", events.get(3).at("/output/name").asText());
    }

    @Test
    void tracesNestedActivities() throws Exception {
        assertEquals("ABC!ABC", service.process("abc"));

        // Expected order: first inner pair, outer pair, second inner pair, operation pair; so
        // index 1 is the first inner end, 2 the outer start, 3 the outer end and 7 the operation
        // end.
        List<JsonNode> events = receive(8);
        JsonNode inner = events.get(1);
        JsonNode outer = events.get(3);
        JsonNode operation = events.get(7);
        assertEquals("innerStep", inner.get("name").asText());
        assertEquals("outer", outer.get("name").asText());
        assertEquals("process", operation.get("name").asText());
        assertEquals("ACTIVITY", inner.get("eventType").asText());
        assertEquals("ACTIVITY", events.get(2).get("eventType").asText());
        assertEquals("IN_PROGRESS", events.get(2).get("status").asText());
        assertEquals("SUCCESS", inner.get("status").asText());
        assertEquals("ABC", inner.at("/output/value").asText());
        assertEquals(outer.get("eventId"), inner.get("parentId"));
        assertEquals(operation.get("eventId"), outer.get("parentId"));
        assertEquals(operation.get("operationId"), inner.get("operationId"));
        assertEquals(operation.get("operationId"), outer.get("operationId"));
        assertNotEquals(inner.get("eventId"), outer.get("eventId"));
        // Index 5 is the end of the direct inner call, whose parent is the operation itself, not
        // outer.
        assertEquals(operation.get("eventId"), events.get(5).get("parentId"));
    }

    @Test
    void runsUntracedOutsideOrInsideAnOperation() throws Exception {
        // An activity called with no operation running still returns its result but sends nothing.
        assertEquals("X", innerSteps.inner("x"));
        // Only nested is traced; the greet it calls runs inside that operation and sends no
        // events.
        assertEquals("Hello x", service.nested());

        for (JsonNode event : receive(2)) {
            assertEquals("nested", event.get("name").asText());
        }
        // Waits more than twice the 300 ms flush interval to show that no further upload arrives.
        assertNull(server.takeRequest(700, TimeUnit.MILLISECONDS));
    }

    @Test
    void recordsFailure() throws Exception {
        IllegalStateException thrown = assertThrows(IllegalStateException.class, service::fail);
        assertEquals("boom", thrown.getMessage());
        // The ids are cleared even though the call threw.
        assertNull(VizStore.getOperationId());
        assertNull(VizStore.getEventId());
        assertNull(VizStore.getParentId());

        JsonNode end = receive(2).get(1);
        assertEquals("FAILED", end.get("status").asText());
        assertEquals("java.lang.IllegalStateException", end.at("/failure/exceptionType").asText());
        assertEquals("ERROR", end.at("/failure/category/errorType").asText());
        assertEquals("USER", end.at("/failure/category/errorSource").asText());
        // The first stack trace line contains the exception's message.
        assertTrue(end.at("/failure/stackTrace/0").asText().contains("boom"));
        assertEquals("boom", end.at("/failure/errorMessage").asText());
    }

    @Test
    void tracesAsynchronousResult() throws Exception {
        assertEquals(42, service.twice(21).get());
        // get wraps the future's IllegalArgumentException in an ExecutionException.
        assertThrows(ExecutionException.class, () -> service.twice(-1).get());

        List<JsonNode> events = receive(4);
        assertEquals("SUCCESS", events.get(1).get("status").asText());
        assertEquals(42, events.get(1).at("/output/value").asInt());
        // The end time is taken when the future completes, not when twice returns, so the 200 ms
        // delay lies between the start and end times.
        assertTrue(events.get(1).get("endTime").asLong() - events.get(0).get("startTime").asLong() >= 200);
        assertEquals("FAILED", events.get(3).get("status").asText());
        assertTrue(events.get(3).at("/failure/errorMessage").asText().contains("negative"));
    }

    @Test
    void correlatesLogsThroughVizStore() throws Exception {
        String ids = service.currentIds();
        assertNull(VizStore.getOperationId());
        assertNull(VizStore.getEventId());
        assertNull(VizStore.getParentId());

        JsonNode start = receive(2).get(0);
        // For a root operation the event id equals the operation id, so ids reads as the same
        // value twice, joined by a comma.
        assertEquals(start.get("operationId").asText() + "," + start.get("eventId").asText(), ids);
    }

    @Test
    void uploadsWhenBufferIsFull() throws Exception {
        // Capacity 2 with a 60 s interval, so only the size limit can send anything here.
        EventBuffer buffer = new EventBuffer(2, 60_000, httpClient, requestContext);
        buffer.addItem(event("e1"));
        buffer.addItem(event("e2"));
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS));

        // The third event does not fit, so the two held events are posted and e3 stays buffered.
        buffer.addItem(event("e3"));
        assertEquals(List.of("e1", "e2"), names(server.takeRequest(5, TimeUnit.SECONDS)));
    }

    @Test
    void uploadsBeforePassing200KbAndByTimer() throws Exception {
        EventBuffer buffer = new EventBuffer(100, 60_000, httpClient, requestContext);
        // Each name is 150 KiB; two such events together would pass 200 KB, so adding the second
        // sends the first one alone.
        String first = "a".repeat(150 * 1024);
        buffer.addItem(event(first));
        buffer.addItem(event("b".repeat(150 * 1024)));
        assertEquals(List.of(first), names(server.takeRequest(5, TimeUnit.SECONDS)));

        // A 200 ms interval sends a single event while the buffer is far from full.
        new EventBuffer(100, 200, httpClient, requestContext).addItem(event("timed"));
        assertEquals(List.of("timed"), names(server.takeRequest(5, TimeUnit.SECONDS)));
    }

    @Test
    void triesRefusedUploadFourTimesThenGivesUp() throws Exception {
        for (int i = 0; i < 4; i++) {
            // The fail-fast dispatcher serves these four 500 answers in order, then answers 200.
            server.enqueue(new MockResponse().setResponseCode(500));
        }
        // Capacity 1: each added event pushes the one before it out for upload.
        EventBuffer buffer = new EventBuffer(1, 60_000, httpClient, requestContext);
        buffer.addItem(event("refused"));
        buffer.addItem(event("next"));
        buffer.addItem(event("last"));

        // The refused batch is posted four times, once for each 500, then dropped; next goes out
        // after it, and last stays buffered.
        for (int i = 0; i < 4; i++) {
            assertEquals(List.of("refused"), names(server.takeRequest(5, TimeUnit.SECONDS)));
        }
        assertEquals(List.of("next"), names(server.takeRequest(5, TimeUnit.SECONDS)));
    }

    @Test
    void reportsSdkErrors() throws Exception {
        ExceptionBuffer exceptionBuffer = new ExceptionBuffer(100, 300, httpClient, requestContext);
        HttpEventPublisher publisher = new HttpEventPublisher(
                new EventBuffer(100, 60_000, httpClient, requestContext), exceptionBuffer);
        HashMap<String, Object> context = new HashMap<>();
        context.put("batch", 7);
        // Reported directly, with a context map, as an INTERNAL failure.
        exceptionBuffer.captureException(new IllegalStateException("lost"), context);
        // The failed future makes publishing fail, and that failure is expected as the second
        // report: an ExecutionException whose message contains "bad".
        publisher.publishEventAsync(CompletableFuture.failedFuture(new IllegalArgumentException("bad")),
                CompletableFuture.completedFuture(EventBuilder.builder(VizEventType.OPERATION, EventStatus.SUCCESS)),
                Instant.now(), Instant.now());

        List<JsonNode> failures = receive(2);
        assertEquals("java.lang.IllegalStateException", failures.get(0).at("/failure/exceptionType").asText());
        assertEquals("ERROR", failures.get(0).at("/failure/category/errorType").asText());
        assertEquals("INTERNAL", failures.get(0).at("/failure/category/errorSource").asText());
        assertEquals("project-1", failures.get(0).at("/failureContext/projectId").asText());
        assertEquals(7, failures.get(0).at("/failureContext/context/batch").asInt());
        assertEquals("java.util.concurrent.ExecutionException",
                failures.get(1).at("/failure/exceptionType").asText());
        assertTrue(failures.get(1).at("/failure/errorMessage").asText().contains("bad"));
    }

    private static VizEvent event(String name) throws Exception {
        return EventBuilder.builder(VizEventType.ACTIVITY, EventStatus.IN_PROGRESS).withName(name).build();
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(T target, Object... aspects) {
        AspectJProxyFactory factory = new AspectJProxyFactory(target);
        for (Object aspect : aspects) {
            factory.addAspect(aspect);
        }
        return (T) factory.getProxy();
    }

    /** Takes requests until they hold count events or reported failures, checking who sent them. */
    private List<JsonNode> receive(int count) throws Exception {
        List<JsonNode> items = new ArrayList<>();
        while (items.size() < count) {
            // items fails the test if 5 s pass without a request; events can arrive split over
            // several timed uploads, so requests are taken until count is reached.
            items.addAll(items(server.takeRequest(5, TimeUnit.SECONDS)));
        }
        // A request that brings the total past count fails here, and the message lists every item
        // received.
        assertEquals(count, items.size(), items.toString());
        return items;
    }

    /**
     * Checks one request and flattens it: an exception report is a top-level JSON array, and an
     * event upload wraps each event as a JSON string inside events.
     */
    private static List<JsonNode> items(RecordedRequest request) throws Exception {
        assertNotNull(request, "no upload reached the server");
        assertEquals("POST", request.getMethod());
        // Each upload must carry the API key from RequestContext.
        assertEquals("key-1", request.getHeader("x-auth-key"));
        JsonNode body = JSON.readTree(request.getBody().readUtf8());
        List<JsonNode> items = new ArrayList<>();
        if (request.getPath().equals("/register-exception")) {
            body.forEach(items::add);
            return items;
        }
        assertEquals("/event/publish", request.getPath());
        assertEquals("project-1", body.get("projectId").asText());
        for (JsonNode event : body.get("events")) {
            // asText yields the embedded JSON string, which is then parsed into its own tree.
            items.add(JSON.readTree(event.asText()));
        }
        return items;
    }

    private static List<String> names(RecordedRequest request) throws Exception {
        // Event names of one request, in the order sent; the buffer tests tell their events apart
        // only by name.
        return items(request).stream().map(event -> event.get("name").asText()).toList();
    }
}
