/*
 * Wires the SDK as an application would: one HTTP client and request context feed an event buffer
 * and an exception buffer, both flushed every second, behind one interceptor shared by the
 * operation and activity aspects. Both service objects are proxied with both aspects, and
 * OrderService holds the proxied PriceCalculator, so its price call is traced as an activity under
 * placeOrder.
 */
package dev.evvinex.example;

import dev.evvinex.annotations.Activity;
import dev.evvinex.annotations.RootOperation;
import dev.evvinex.aspect.ActivityAspect;
import dev.evvinex.aspect.OperationAspect;
import dev.evvinex.buffer.EventBuffer;
import dev.evvinex.buffer.ExceptionBuffer;
import dev.evvinex.client.HttpClient;
import dev.evvinex.interceptor.ActivityInterceptor;
import dev.evvinex.interceptor.OperationInterceptor;
import dev.evvinex.interceptor.VizMethodInterceptor;
import dev.evvinex.model.request.RequestContext;
import dev.evvinex.publisher.HttpEventPublisher;

import okhttp3.OkHttpClient;

import org.springframework.aop.aspectj.annotation.AspectJProxyFactory;

/**
 * Wires the SDK as an application does and traces one operation that calls one activity.
 * Usage: API_SERVER=http://127.0.0.1:PORT ... ExampleApp ITEM QUANTITY
 */
public class ExampleApp {

    /**
     * The flush interval of both buffers; main sleeps this long plus one more second.
     */
    private static final long FLUSH_INTERVAL_IN_MILLIS = 1000;

    public static class PriceCalculator {
        @Activity(name = "price")
        public double price(String item, int quantity) {
            // For example, a quantity of 3 gives 7.5.
            return quantity * 2.5;
        }
    }

    public static class OrderService {
        private final PriceCalculator priceCalculator;

        public OrderService(PriceCalculator priceCalculator) {
            this.priceCalculator = priceCalculator;
        }

        @RootOperation(name = "placeOrder")
        public String placeOrder(String item, int quantity) {
            // With the arguments pen and 3, this returns "3 x pen = 7.5".
            return quantity + " x " + item + " = " + priceCalculator.price(item, quantity);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        HttpClient httpClient = new HttpClient(new OkHttpClient());
        RequestContext requestContext = RequestContext.builder()
                .projectId("example-project").apiKey("example-key").build();
        EventBuffer eventBuffer = new EventBuffer(100, FLUSH_INTERVAL_IN_MILLIS, httpClient, requestContext);
        ExceptionBuffer exceptionBuffer =
                new ExceptionBuffer(100, FLUSH_INTERVAL_IN_MILLIS, httpClient, requestContext);
        VizMethodInterceptor methodInterceptor =
                new VizMethodInterceptor(new HttpEventPublisher(eventBuffer, exceptionBuffer));
        OperationAspect operationAspect = new OperationAspect(new OperationInterceptor(methodInterceptor));
        ActivityAspect activityAspect = new ActivityAspect(new ActivityInterceptor(methodInterceptor));

        // Proxied before being handed to OrderService; the plain object would leave price
        // untraced.
        PriceCalculator priceCalculator = proxy(new PriceCalculator(), operationAspect, activityAspect);
        OrderService orderService =
                proxy(new OrderService(priceCalculator), operationAspect, activityAspect);

        // A missing or non-numeric argument throws here before placeOrder runs, so nothing is
        // traced.
        System.out.println(orderService.placeOrder(args[0], Integer.parseInt(args[1])));
        // Wait past one flush interval so that the batch is sent before the JVM exits
        Thread.sleep(FLUSH_INTERVAL_IN_MILLIS + 1000);
    }

    /**
     * Wraps target in a Spring AOP proxy carrying the given aspects, so calls made through it are
     * intercepted.
     */
    private static <T> T proxy(T target, Object... aspects) {
        AspectJProxyFactory factory = new AspectJProxyFactory(target);
        for (Object aspect : aspects) {
            factory.addAspect(aspect);
        }
        return factory.getProxy();
    }
}
