package it.dralefen.sdk.internal.di;

import it.dralefen.sdk.internal.DralefenProvide;
import it.dralefen.sdk.internal.modules.BaseInjectionModule;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class DralefenInjector {
    private final BaseInjectionModule module;

    /**
     * With a null module, resolveValue builds every field through the field type's no-arg
     * constructor.
     */
    private DralefenInjector() {
        this.module = null;
    }


    public DralefenInjector(BaseInjectionModule module) {
        this.module = module;
    }

    /**
     * Only public fields annotated with DralefenInject are filled, including inherited public ones.
     * Non-public fields are ignored. A null target does nothing.
     */
    public <T> void inject(T t) {
        if (t != null) {

            //Get all public fields from the T class
            Field[] fields = t.getClass().getFields();
            if (fields != null) {

                //Inject every field annotated with DralefenInject
                for (Field field : fields) {
                    if (field != null && field.isAnnotationPresent(DralefenInject.class)) {
                        injectField(field, t);
                    }
                }
            }
        }
    }

    private <T> void injectField(Field field, Object instance) {
        if (field.getType() != null) {
            try {
                // Any reflection failure, including one raised by a provider or constructor, is
                // rethrown unchecked. Fields set before the failure stay set.
                field.set(instance, resolveValue(field));
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    private <T> T resolveValue(Field field) throws Exception {
        // If no provider matches, the fallback instantiates the field type directly, which fails
        // for interfaces, abstract types, or types without a no-arg constructor.
        if (module != null) {

            //Get all public methods from the module
            Method[] methods = module.getClass().getMethods();
            if (methods != null) {

                //Get the right method that returns the annotated object.
                for (Method method : methods) {
                    // The first public DralefenProvide method whose return type exactly equals the
                    // field type is invoked with no arguments. Subtypes do not match, and among
                    // several matches the order follows getMethods.
                    if (method != null && method.isAnnotationPresent(DralefenProvide.class)) {
                        Class<?> returnType = method.getReturnType();
                        if (returnType != null) {
                            if (returnType.equals(field.getType())) {
                                return (T) method.invoke(module);
                            }
                        }
                    }
                }
            }
        }

        //Field objects type is not provided by the module.
        return (T) field.getType().newInstance();
    }
}
