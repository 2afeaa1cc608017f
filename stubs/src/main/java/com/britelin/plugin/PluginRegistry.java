// Stand-in for the maker's plugin registry: a fixed map from interface to implementation class.
package com.britelin.plugin;

import java.util.Map;

public class PluginRegistry {
  private static final Map<Class<?>, Class<?>> IMPLEMENTATIONS =
      Map.of(org.w3c.dom.Document.class, com.britelin.xpath.XDocument.class);

  public static Component getDefaultComponent(Class<?> type) {
    Class<?> impl = IMPLEMENTATIONS.get(type);
    if (impl == null) {
      throw new IllegalArgumentException("no component registered for " + type.getName());
    }
    return new Component(impl);
  }

  public static class Component {
    private final Class<?> impl;

    Component(Class<?> impl) {
      this.impl = impl;
    }

    public Object getInstance() {
      try {
        return impl.getDeclaredConstructor().newInstance();
      } catch (ReflectiveOperationException e) {
        throw new RuntimeException("cannot instantiate " + impl.getName(), e);
      }
    }
  }
}
