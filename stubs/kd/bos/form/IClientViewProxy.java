// Stand-in for the platform's client proxy of a view: what it sends to the browser is printed.
package kd.bos.form;

public interface IClientViewProxy {
    void setFieldProperty(String key, String property, Object value);

    void invokeControlMethod(String key, String methodName, Object... args);
}
