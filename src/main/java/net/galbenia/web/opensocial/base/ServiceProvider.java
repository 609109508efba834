/*
 * Supplies an instance of Type on demand through its single get method.
 */
package net.galbenia.web.opensocial.base;

public interface ServiceProvider<Type> {

    public Type get();
}
