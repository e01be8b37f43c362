package com.syrira.syriraSDK.utils.json;

import com.syrira.syriraSDK.utils.json.annotation.JsonKey;
import com.syrira.syriraSDK.utils.json.annotation.JsonSubtypes;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Maps JSON onto model classes by reflection. Each instance field (static and transient ones
 * aside) is read from the key its JsonKey names, or else from its own name; absent and null keys
 * leave the field as the constructor set it. Fields may be strings, numbers, booleans, enums,
 * JSONObject / JSONArray, nested models, collections and maps (keyed by the JSON keys, as a
 * Localized is by locale), with element types taken from the declared generic types, including
 * type variables bound by a subclass or by the field's declaration. A class marked JsonSubtypes is
 * built as the subclass its JSON names.
 */
public final class JsonMapper {

    /**
     * Builds a model of the given class from a JSON object; a null object gives null. A value that
     * does not fit its field, or a class that cannot be built, throws ModelParseException.
     */
    public static <T> T fromJson(Class<T> type, JSONObject json) throws ModelParseException {
        // A null object gives null, not an empty model.
        if (json == null) return null;
        // The simple class name roots the key path in error messages, e.g. "User.items[2]".
        return type.cast(convert(type, json, type.getSimpleName()));
    }

    /**
     * Fills an existing object's fields from a JSON object.
     */
    static void fill(Object target, JSONObject json) throws ModelParseException {
        fill(target, target.getClass(), json);
    }

    private static void fill(Object target, Type type, JSONObject json) throws ModelParseException {
        // Walks up the class hierarchy, carrying the type arguments each class gives its parent.
        while (type != null && rawOf(type) != Object.class) {
            Class<?> cls = rawOf(type);
            Map<TypeVariable<?>, Type> scope = scopeOf(type);
            for (Field field : cls.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Synthetic fields, such as an inner class's outer reference, are not model data.
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic())
                    continue;
                JsonKey jsonKey = field.getAnnotation(JsonKey.class);
                String key = jsonKey != null ? jsonKey.value() : field.getName();
                // isNull is true both for an absent key and for JSON null, so neither overwrites
                // the constructor's value and a primitive field never receives null.
                if (json.isNull(key)) continue;
                // The declared type is resolved first, so a List<T> field in a class bound as
                // Base<String> gets String elements.
                Object value = convert(resolve(field.getGenericType(), scope), json.opt(key), key);
                try {
                    field.setAccessible(true);
                    field.set(target, value);
                } catch (IllegalAccessException | IllegalArgumentException e) {
                    throw new ModelParseException("Cannot set \"" + key + "\" of " + cls.getName(), e);
                }
            }
            // The superclass as this class extends it, e.g. Base<Item>, so its own fields see T
            // bound to Item.
            type = cls.getGenericSuperclass() == null ? null : resolve(cls.getGenericSuperclass(), scope);
        }
    }

    private static Object convert(Type type, Object value, String key) throws ModelParseException {
        Class<?> raw = rawOf(type);
        try {
            // Null elements of arrays and maps come out as null entries.
            if (value == null || value == JSONObject.NULL) return null;
            // An Object field takes the org.json value as it is.
            if (raw == Object.class) return value;
            if (raw == String.class) {
                // Numbers and booleans become their text, e.g. 5 gives "5"; objects and arrays are
                // refused.
                if (value instanceof JSONObject || value instanceof JSONArray) throw new ClassCastException();
                return value.toString();
            }
            // The cast keeps the low 32 bits: 4294967297 gives 1, and 2.7 gives 2. Text must be a
            // whole number.
            if (raw == int.class || raw == Integer.class) return (int) integer(value);
            if (raw == long.class || raw == Long.class) return integer(value);
            if (raw == double.class || raw == Double.class) return number(value);
            if (raw == float.class || raw == Float.class) return (float) number(value);
            if (raw == boolean.class || raw == Boolean.class) {
                if (value instanceof Boolean) return value;
                // Text is accepted in any case, e.g. "TRUE"; any other value fails.
                if ("true".equalsIgnoreCase(value.toString()) || "false".equalsIgnoreCase(value.toString()))
                    return Boolean.parseBoolean(value.toString());
                throw new ClassCastException();
            }
            if (raw == JSONObject.class || raw == JSONArray.class) return raw.cast(value);
            // By the exact constant name; an unknown name fails.
            if (raw.isEnum()) return enumValue(raw, value.toString());
            if (Collection.class.isAssignableFrom(raw)) {
                JSONArray array = (JSONArray) value;
                // Object for a raw collection, whose elements then stay org.json values.
                Type elementType = typeArgument(type, Collection.class, 0);
                @SuppressWarnings("unchecked")
                Collection<Object> collection = (Collection<Object>) newInstance(raw);
                for (int i = 0; i < array.length(); i++) {
                    collection.add(convert(elementType, array.opt(i), key + "[" + i + "]"));
                }
                return collection;
            }
            // Anything not handled above must be a JSON object.
            JSONObject object = (JSONObject) value;
            if (Map.class.isAssignableFrom(raw)) {
                // JSON keys are always strings, so only the value type comes from the declaration.
                Type valueType = typeArgument(type, Map.class, 1);
                @SuppressWarnings("unchecked")
                Map<String, Object> map = (Map<String, Object>) newInstance(raw);
                for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                    String name = keys.next();
                    map.put(name, convert(valueType, object.opt(name), key + "." + name));
                }
                return map;
            }
            JsonSubtypes subtypes = raw.getAnnotation(JsonSubtypes.class);
            if (subtypes != null) {
                // A missing or unmatched key gives the base class itself.
                int i = Arrays.asList(subtypes.names()).indexOf(object.optString(subtypes.key()));
                // The base's type arguments are dropped here; the subclass must bind its own.
                if (i >= 0) type = raw = subtypes.types()[i];
            }
            Object model = newInstance(raw);
            fill(model, type, object);
            return model;
        } catch (RuntimeException e) {
            throw new ModelParseException("Cannot map \"" + key + "\" (" + value + ") onto " + type, e);
        }
    }

    private static long integer(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    private static double number(Object value) {
        return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Class<?> type, String name) {
        return Enum.valueOf((Class<? extends Enum>) type, name);
    }

    private static Object newInstance(Class<?> raw) throws ModelParseException {
        // Interfaces and abstract types get a default: Collection or List gives ArrayList, Set
        // gives LinkedHashSet and Map gives LinkedHashMap. Others, e.g. SortedSet, fall through
        // and fail.
        if (raw.isInterface() || Modifier.isAbstract(raw.getModifiers())) {
            if (raw.isAssignableFrom(ArrayList.class)) return new ArrayList<>();
            if (raw.isAssignableFrom(LinkedHashSet.class)) return new LinkedHashSet<>();
            if (raw.isAssignableFrom(LinkedHashMap.class)) return new LinkedHashMap<>();
        }
        try {
            // A no-argument constructor is required; a private one is allowed.
            Constructor<?> constructor = raw.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new ModelParseException("Cannot build " + raw.getName(), e);
        }
    }

    /**
     * The index-th type argument that the given type passes to the generic supertype target, e.g.
     * the value type of a Map subclass; Object when the type is used raw.
     */
    private static Type typeArgument(Type type, Class<?> target, int index) {
        Class<?> raw = rawOf(type);
        // E.g. Tags extends ArrayList<String>: the walk goes through ArrayList<String> and
        // AbstractCollection<String> to Collection<String> and returns String.
        if (raw == target) {
            return type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[index] : Object.class;
        }
        Map<TypeVariable<?>, Type> scope = scopeOf(type);
        ArrayList<Type> supertypes = new ArrayList<>();
        if (raw.getGenericSuperclass() != null) supertypes.add(raw.getGenericSuperclass());
        Collections.addAll(supertypes, raw.getGenericInterfaces());
        for (Type supertype : supertypes) {
            if (target.isAssignableFrom(rawOf(supertype))) {
                return typeArgument(resolve(supertype, scope), target, index);
            }
        }
        // No supertype leads to the target.
        return Object.class;
    }

    private static Map<TypeVariable<?>, Type> scopeOf(Type type) {
        Map<TypeVariable<?>, Type> scope = new HashMap<>();
        if (type instanceof ParameterizedType) {
            TypeVariable<?>[] variables = rawOf(type).getTypeParameters();
            Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
            // Pairs parameters with arguments by position, e.g. Map<String, Integer> binds K to
            // String and V to Integer. A plain Class gives an empty scope.
            for (int i = 0; i < variables.length; i++) scope.put(variables[i], arguments[i]);
        }
        return scope;
    }

    /**
     * Replaces the type variables in a declared type by what the scope binds them to; an unbound
     * variable stands for its bound's class, a wildcard for its upper bound.
     */
    private static Type resolve(Type type, Map<TypeVariable<?>, Type> scope) {
        if (type instanceof TypeVariable) {
            Type bound = scope.get(type);
            // E.g. T extends Number gives Number, and a plain T gives Object.
            return bound != null ? bound : rawOf(((TypeVariable<?>) type).getBounds()[0]);
        }
        if (type instanceof WildcardType) {
            // ? extends Item gives Item; ? super X gives Object.
            return resolve(((WildcardType) type).getUpperBounds()[0], scope);
        }
        if (type instanceof ParameterizedType) {
            // Resolved into a copy; the declared type's arguments are left as they were.
            Type[] arguments = ((ParameterizedType) type).getActualTypeArguments().clone();
            for (int i = 0; i < arguments.length; i++) arguments[i] = resolve(arguments[i], scope);
            return new ResolvedType(rawOf(type), arguments);
        }
        return type;
    }

    private static Class<?> rawOf(Type type) {
        if (type instanceof Class) return (Class<?>) type;
        // Type variables, wildcards and generic arrays count as Object here.
        if (type instanceof ParameterizedType) return (Class<?>) ((ParameterizedType) type).getRawType();
        return Object.class;
    }

    /**
     * A parameterized type rebuilt after substitution, with no owner type.
     */
    private static final class ResolvedType implements ParameterizedType {
        private final Class<?> raw;
        private final Type[] arguments;

        ResolvedType(Class<?> raw, Type[] arguments) {
            this.raw = raw;
            this.arguments = arguments;
        }

        @Override
        public Type[] getActualTypeArguments() {
            return arguments.clone();
        }

        @Override
        public Type getRawType() {
            return raw;
        }

        @Override
        public Type getOwnerType() {
            return null;
        }

        @Override
        public String toString() {
            // Only used in error messages.
            return raw.getName() + Arrays.toString(arguments);
        }
    }
}
