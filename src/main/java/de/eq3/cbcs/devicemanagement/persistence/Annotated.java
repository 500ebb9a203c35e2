/*
 * Reads an Entity collection name from a class or its direct superclass, and turns each Property
 * annotation on its public methods (alone or grouped in Properties) into a PropertyHolder, stored
 * in a TreeMap sorted by the annotation's order. iterateClass sets the collection before the
 * methods are scanned, so every holder copies it. getValue calls the holder's getter on the
 * wrapped object by reflection; for embedded holders it then calls the subproperty getter on that
 * result, which is passed through the invoked field.
 */
package de.eq3.cbcs.devicemanagement.persistence;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.TreeMap;

public class Annotated {
    
    
    private Object obj;
    private Object invoked;
    private String collection;
    private TreeMap<Integer, PropertyHolder> properties;
    
    
    /**
     * Only this constructor keeps an object to read values from.
     */
    public Annotated(final Object obj) {
        this.obj = obj;
        properties = new TreeMap<Integer, PropertyHolder>();
        iterateClass(this.obj.getClass());
    }
    
    
    /**
     * With no object kept, getValue on this instance always returns null.
     */
    public Annotated(final Class<?> clazz) {
        properties = new TreeMap<Integer, PropertyHolder>();
        iterateClass(clazz);
    }
    
    
    private void iterateClass(final Class<?> clazz) {
        
        // If neither the class nor its direct superclass carries Entity, collection stays null for
        // all holders.
        if(clazz.isAnnotationPresent(Entity.class) || clazz.getSuperclass().isAnnotationPresent(Entity.class)) {
            if(clazz.getAnnotation(Entity.class) != null) {
                collection = clazz.getAnnotation(Entity.class).collection();
            } else {
                collection = clazz.getSuperclass().getAnnotation(Entity.class).collection();
            }
        }       
        
        for(final Method m : clazz.getMethods()) {
            // A method with Property is used as is, and any Properties annotation on it is then
            // ignored.
            if(m.isAnnotationPresent(Property.class)) {
                placeToHolder(m.getAnnotation(Property.class), m.getName());
                
            } else if(m.isAnnotationPresent(Properties.class)) {
                final Properties properties = m.getAnnotation(Properties.class);
                for(final Property p : properties.value())
                    placeToHolder(p, m.getName()); 
            }
        }
    }
    
    
    private void placeToHolder(final Property parameterInfo, final String methodName) {
        final PropertyHolder holder = new PropertyHolder();
        holder.setName(parameterInfo.name());
        holder.setEmbedded(parameterInfo.embedded());
        holder.setSubproperty(parameterInfo.subproperty());
        holder.setType(parameterInfo.type());
        holder.setMethod(methodName);
        holder.setCollection(collection);
        
        // Two properties with the same order keep only the last one scanned.
        properties.put(parameterInfo.order(), holder);
    }
    
    
    public Object getValue(final PropertyHolder propertyHolder) {
        
        if(obj == null)
            return null;
        
        try {
            final Class<?> clazz = this.obj.getClass();
            invoked = invokeMethod(propertyHolder, clazz, false, false);
            if(propertyHolder.isEmbedded()) {
                return invokeMethod(propertyHolder, this.invoked.getClass(), false, true);
            }
            return invoked;
            
        } catch (final Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    
    private Object invokeMethod(final PropertyHolder propertyHolder, final Class<?> clazz, final boolean superclass, final boolean embedded) throws InvocationTargetException, IllegalAccessException {
        
        if(obj == null)
            return null;
        
        try {
            if(embedded) {
                final Method m = clazz.getDeclaredMethod(propertyHolder.getSubproperty(), new Class<?>[0]);
                return m.invoke(invoked, new Object[0]);
            }
            
            final Method m = clazz.getDeclaredMethod(propertyHolder.getMethod(), new Class<?>[0]);
            return m.invoke(obj, new Object[0]);
            
        } catch (final NoSuchMethodException e) {
            if(clazz.getSuperclass() != null) {
                return invokeMethod(propertyHolder, clazz.getSuperclass(), true, embedded);
            } else {
                return null;
            }
        }
    }
    
    
    public TreeMap<Integer, PropertyHolder> getProperties() {
        return this.properties;
    }
}
