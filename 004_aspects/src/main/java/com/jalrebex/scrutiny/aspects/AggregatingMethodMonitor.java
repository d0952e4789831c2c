package com.jalrebex.scrutiny.aspects;

import com.jalrebex.scrutiny.providers.field.Timer;
import com.jalrebex.scrutiny.providers.metric.SeriesManager;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class AggregatingMethodMonitor {

  private final SeriesManager seriesManager;

  // Used to strip off a prefix on the class name
  private final String classpathPrefixStripString;

  public AggregatingMethodMonitor(SeriesManager seriesManager) {
    this(seriesManager, null);
  }

  public AggregatingMethodMonitor(SeriesManager seriesManager, String classpathPrefixStripString) {
    // Fails at construction rather than on the first monitored call.
    this.seriesManager = Objects.requireNonNull(seriesManager);
    this.classpathPrefixStripString = classpathPrefixStripString;
  }

  @Pointcut("@annotation(com.jalrebex.scrutiny.aspects.annotations.Monitor)")
  public void allMonitorAnnotatedMethods() { /* no op */ }

  /**
   * Get the ordered join point tags
   *
   * @param jp join point
   *
   * @return attached tags
   */
  private Map<String, String> getJoinPointTags(JoinPoint jp) {
    // Get the class, strip off the prefix, if we have one
    String className = jp.getTarget().getClass().getName();
    if (classpathPrefixStripString != null && ! classpathPrefixStripString.isEmpty()) {
      // replace removes every occurrence of the string, not only a leading one; a null or empty
      // string leaves the class name as it is.
      className = className.replace(classpathPrefixStripString, "");
    }

    // Tags
    final Map<String, String> jpTags = new TreeMap<>();
    // TreeMap keeps tags sorted by key, so the same tags always come out in the same order.
    jpTags.put("class", className);
    jpTags.put("method", jp.getSignature().getName());

    return jpTags;
  }

  /**
   * Advice that monitors a method's timing and whether it throws
   * Records method timing as `method.monitor.execution` style metric
   *
   * @param jp join point
   *
   * @return object for return type of method
   *
   * @throws Throwable if method throws
   */
  @Around("allMonitorAnnotatedMethods()")
  public Object methodMonitorAggregate(ProceedingJoinPoint jp) throws Throwable {
    // Tags
    final Map<String, String> jpTags = getJoinPointTags(jp);
    jpTags.put("result", "OK"); // default result

    // Execution (timed)
    final long startNanos = System.nanoTime();
    try {
      return jp.proceed();
    } catch (Throwable throwable) {
      jpTags.put("result", "THROW"); // update result
      jpTags.put("throwable", throwable.getClass().getSimpleName()); // tag type
      // Rethrows the same throwable so callers see the method's own failure.
      throw throwable; // re-throw
    } finally {
      // Runs in finally so calls that return and calls that throw are both timed; the result and
      // throwable tags keep them in separate series.
      final Timer timer = seriesManager.get(Timer.class, "method.monitor", "execution", jpTags);
      timer.update(System.nanoTime() - startNanos, TimeUnit.NANOSECONDS);
      // TODO should we be able to supply custom units here?
    }
  }
}
