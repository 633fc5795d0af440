/*
 * Turns a captured method invocation and its outcome into model objects: arguments become named
 * ParameterType entries, the result becomes a ReturnType, and an exception becomes a Failure. The
 * static helpers share no state and can be called in any order.
 */
package dev.evvinex.util;

import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;

import dev.evvinex.models.constants.ErrorSource;
import dev.evvinex.models.constants.ErrorType;
import dev.evvinex.models.event.ErrorCategory;
import dev.evvinex.models.event.Failure;
import dev.evvinex.models.invocation.InvocationHandle;
import dev.evvinex.models.type.ParameterType;
import dev.evvinex.models.type.ReturnType;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TypeUtils {

  private static final Logger log = LoggerFactory.getLogger(TypeUtils.class);

  public static List<ParameterType> extractInput(final InvocationHandle invocation) {
    List<ParameterType> parameterTypes = new ArrayList<>();
    // Pairs argument i with declared parameter i, so an arguments array longer than the parameter
    // list throws; zero arguments yield an empty list.
    for (int i = 0; i < invocation.getArguments().length; i++) {
      String parameterName = invocation.getMethod().getParameters()[i].getName();
      parameterTypes.add(
          ParameterType.builder().name(parameterName).value(invocation.getArguments()[i]).build());
    }
    return parameterTypes;
  }

  public static ReturnType extractOutput(
      final InvocationHandle invocation, final Object returnedValue) {
    final Class<?> type = invocation.getMethod().getReturnType();
    // Only primitive void maps to the shared VOID constant; a boxed Void return still builds a
    // ReturnType named "Void".
    if (isVoid(type)) {
      return ReturnType.VOID;
    }
    return ReturnType.builder().name(type.getSimpleName()).value(returnedValue).build();
  }

  public static Failure extractFailure(
      final Exception exception, final ErrorType errorType, final ErrorSource errorSource) {
    final ErrorCategory errorCategory =
        ErrorCategory.builder().errorType(errorType).errorSource(errorSource).build();
    // getCanonicalName returns null for anonymous or local exception classes.
    return Failure.builder()
        .exceptionType(exception.getClass().getCanonicalName())
        .category(errorCategory)
        .stackTrace(getExceptionStackTrace(exception))
        .errorMessage(exception.getLocalizedMessage())
        .value(exception)
        .build();
  }

  private static boolean isVoid(final Class<?> type) {
    return type.equals(void.class);
  }

  private static List<String> getExceptionStackTrace(final Exception exception) {
    // Renders the whole trace, including causes, as one string, so the list always has exactly one
    // element.
    return ImmutableList.of(Throwables.getStackTraceAsString(exception));
  }
}
