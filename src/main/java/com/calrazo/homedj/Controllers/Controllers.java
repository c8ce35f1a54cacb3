/*
 * Keeps one process-wide cache of ServiceBoundController instances keyed by name. Each is created
 * on first request through its no-argument constructor, and later requests for that name return
 * the same instance. DestroyController and ClearControllers dispose the cached controllers and
 * remove them from the map.
 */
package com.calrazo.homedj.Controllers;

import com.calrazo.IDisposable;

import java.util.Hashtable;

public class Controllers {
    private static Hashtable<String, ServiceBoundController> _controllers = new Hashtable<String, ServiceBoundController>();
    public static <T extends ServiceBoundController> T getController(Class<T> clazz, String name)
    {
        T controller = null;
        synchronized (_controllers)
        {
            if (_controllers.containsKey(name)) {
                // The cast is unchecked, so a name cached under a different class fails with
                // ClassCastException at the caller's assignment instead of here.
                controller = (T) _controllers.get(name);
            } else {
                try {
                    controller = clazz.newInstance();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }

                _controllers.put(name, controller);
            }
        }

        return controller;
    }

    public static void DestroyController(String name)
    {
        if (_controllers.containsKey(name)) {
            IDisposable disposable = _controllers.get(name);
            if (disposable != null)
                disposable.dispose();
            _controllers.remove(name);
        }
    }


    public static void ClearControllers() {
        for (IDisposable disposable : _controllers.values()) {
            disposable.dispose();
        }

        _controllers.clear();
    }

}
