/*
 * Test appender that renders each event through its Layout and keeps the resulting strings in the
 * public strList for inspection.
 */
package ch.qos.logback.core.testUtil;

import ch.qos.logback.core.AppenderBase;
import ch.qos.logback.core.Layout;

import java.util.ArrayList;
import java.util.List;

public class StringListAppender<E> extends AppenderBase<E> {

  Layout<E> layout;

  public List<String> strList = new ArrayList<String>();

  public StringListAppender() {

  }

  @Override
  public void start() {
    // The list is cleared before the layout check, so even a refused start drops earlier output;
    // without a started layout the appender stays unstarted.
    strList.clear();
    if (layout == null || !layout.isStarted()) {
      return;
    }
    super.start();
  }

  @Override
  public void stop() {
    super.stop();
  }

  @Override
  public void append(E event) {
    String line = layout.doLayout(event);
    strList.add(line);
  }

  public Layout<E> getLayout() {
    return layout;
  }

  public void setLayout(Layout<E> layout) {
    this.layout = layout;
  }
}
