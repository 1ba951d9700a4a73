/*
 * Turns the script references in templates and app modules into one instance per class and looks
 * them up later by template and reference. load walks each template's computed fields, change
 * handlers, busy condition, script source, actions and action conditions. For each reference,
 * resolve maps it to a class name and creates the instance once through instantiate; every defect
 * becomes a Problem instead of an exception. withAppActions adds app module actions to copies of
 * both maps. Later lookups expect the reference to be registered and throw
 * IllegalArgumentException otherwise.
 */
package com.cyteto.bsm2.script;

import com.cyteto.bsm2.app.AppModule;
import com.cyteto.bsm2.source.Location;
import com.cyteto.bsm2.source.Problem;
import com.cyteto.bsm2.template.ActionDef;
import com.cyteto.bsm2.template.FieldDef;
import com.cyteto.bsm2.template.Template;
import com.cyteto.bsm2.template.Templates;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The script of a template, resolved to a class and an instance. A script is a
 * reference in the YAML — either a bare name relative to the module's package,
 * or a full class name; this resolves it once, so that every defect — a missing
 * {@code package} in the {@code module.yaml}, a class that is not there, one
 * that does not implement the engine's interface — comes back as a problem.
 */
public final class Scripts {

    /**
     * Maps a key (template name, colon, reference, or app: plus action name) to the full class
     * name. A key is present only when its class loaded and matched its kind.
     */
    private final Map<String, String> classNames;
    /**
     * Maps each class name to its single instance, which every key naming that class shares.
     */
    private final Map<String, Object> instances;

    private Scripts(Map<String, String> classNames, Map<String, Object> instances) {
        // Unmodifiable copies, so a Scripts never changes; withAppActions builds a new one.
        this.classNames = Map.copyOf(classNames);
        this.instances = Map.copyOf(instances);
    }

    /**
     * Resolves every script referenced by the templates. One instance serves every
     * place that names the same class.
     */
    public static Scripts load(Templates templates, Map<String, Optional<String>> packages, ClassLoader classLoader,
            List<Problem> problems) {

        Map<String, String> classNames = new HashMap<>();
        Map<String, Object> instances = new HashMap<>();

        for (Template template : templates.all()) {
            // A module with no entry counts as having no package, so the bare references of its
            // templates become problems.
            Optional<String> javaPackage = packages.getOrDefault(template.module(), Optional.empty());

            for (FieldDef field : template.fields()) {
                if (field.computed() != null) {
                    // Each reference is checked against the interface of the place where it
                    // appears.
                    resolve(template, javaPackage, field.computed(), ComputedField.class, field.location(),
                            classLoader, classNames, instances, problems);
                }
                if (field.onChange() != null) {
                    resolve(template, javaPackage, field.onChange(), OnChange.class, field.location(), classLoader,
                            classNames, instances, problems);
                }
            }
            if (template.busy() != null && template.busy().condition() != null) {
                resolve(template, javaPackage, template.busy().condition(), Condition.class, template.busy().location(),
                        classLoader, classNames, instances, problems);
            }
            if (template.isSource() && template.source().isScript()) {
                resolve(template, javaPackage, template.source().script(), DocumentSource.class,
                        template.source().location(), classLoader, classNames, instances, problems);
            }
            for (ActionDef action : template.actions()) {
                // An action's script is resolved without a null check, unlike the optional
                // references around it.
                resolve(template, javaPackage, action.script(), Action.class, action.location(), classLoader,
                        classNames, instances, problems);
                if (action.condition() != null) {
                    resolve(template, javaPackage, action.condition(), Condition.class, action.location(), classLoader,
                            classNames, instances, problems);
                }
            }
        }
        return new Scripts(classNames, instances);
    }

    /**
     * Resolves the actions of the app modules on top of the template scripts. An
     * app action has no template it could live in; its key is the action name.
     */
    public Scripts withAppActions(List<AppModule> modules, ClassLoader classLoader, List<Problem> problems) {
        // Copies, so this Scripts stays unchanged and the template entries carry over.
        Map<String, String> names = new HashMap<>(classNames);
        Map<String, Object> objects = new HashMap<>(instances);
        for (AppModule module : modules) {
            for (ActionDef action : module.actions()) {
                String reference = action.script();
                String className;
                // A dot marks a full class name. For example, Restart with package org.example
                // becomes org.example.Restart, while org.example.Restart stays as it is.
                if (reference.indexOf('.') >= 0) {
                    className = reference;
                } else if (!module.javaPackage().isPresent()) {
                    problems.add(new Problem(action.location(), "Script " + reference
                            + ": module " + module.name() + " has no package in its module.yaml; add one or write the full class name"));
                    continue;
                } else {
                    className = module.javaPackage().get() + "." + reference;
                }
                // A class already created for a template script is reused here, which is why the
                // instanceof check below is still needed.
                Object instance = objects.get(className);
                if (instance == null) {
                    instance = instantiate(reference, className, Action.class, action.location(), classLoader,
                            problems);
                    if (instance == null) {
                        continue;
                    }
                    objects.put(className, instance);
                }
                if (!(instance instanceof Action)) {
                    problems.add(new Problem(action.location(),
                            "Script " + className + " must implement " + Action.class.getName()));
                    continue;
                }
                // Keyed by action name alone; a later module's action with the same name replaces
                // the earlier entry.
                names.put(APP + action.name(), className);
            }
        }
        return new Scripts(names, objects);
    }

    /**
     * Prefix that separates app action keys from template keys, which start with a template name.
     */
    private static final String APP = "app:";

    /**
     * The action of an app module.
     */
    public Action appAction(ActionDef action) {
        String className = classNames.get(APP + action.name());
        if (className == null) {
            throw new IllegalArgumentException(
                    "Script " + action.script() + " of app action " + action.name() + " was not loaded");
        }
        // The cast holds because withAppActions registers only instances that implement Action.
        return (Action) instances.get(className);
    }

    private static void resolve(Template template, Optional<String> javaPackage, String reference, Class<?> kind,
            Location location, ClassLoader classLoader, Map<String, String> classNames,
            Map<String, Object> instances, List<Problem> problems) {

        String className;
        // Same rule as for app actions, but the package is that of the template's module.
        if (reference.indexOf('.') >= 0) {
            className = reference;
        } else if (javaPackage.isPresent()) {
            className = javaPackage.get() + "." + reference;
        } else {
            problems.add(new Problem(location, "Script " + reference + ": module " + template.module()
                    + " has no package in its module.yaml; add one or write the full class name"));
            return;
        }

        // A class created earlier for another place is reused, so its kind must be checked again
        // for this place.
        Object instance = instances.get(className);
        if (instance == null) {
            instance = instantiate(reference, className, kind, location, classLoader, problems);
            if (instance == null) {
                return;
            }
            instances.put(className, instance);
        }
        // For example, a class first loaded as a Condition and now named as an Action is reported
        // here and gets no key.
        if (!kind.isInstance(instance)) {
            problems.add(new Problem(location,
                    "Script " + className + " must implement " + kind.getName()));
            return;
        }
        // Registered only after every check has passed. A reference that failed has no key, and
        // get then throws for it.
        classNames.put(key(template, reference), className);
    }

    private static Object instantiate(String reference, String className, Class<?> kind,
            Location location, ClassLoader classLoader, List<Problem> problems) {

        Class<?> type;
        try {
            // With initialize set to true, the class's static initializers run now. An error in
            // them, or a missing dependency, surfaces as a LinkageError and is reported as no
            // class.
            type = Class.forName(className, true, classLoader);
        } catch (ClassNotFoundException | LinkageError ex) {
            problems.add(new Problem(location, "Script " + reference + ": no class " + className));
            return null;
        }
        // The interface check runs before the modifier check, so a wrong class is reported as not
        // implementing the interface rather than as abstract.
        if (!kind.isAssignableFrom(type)) {
            problems.add(new Problem(location,
                    "Script " + className + " must implement " + kind.getName()));
            return null;
        }
        // Interfaces count as abstract, so an interface that extends the kind is rejected here.
        if (!Modifier.isPublic(type.getModifiers()) || Modifier.isAbstract(type.getModifiers())) {
            problems.add(new Problem(location,
                    "Script " + className + " must be a public, not abstract class"));
            return null;
        }
        try {
            // getConstructor finds only a public constructor without parameters.
            Constructor<?> constructor = type.getConstructor();
            return constructor.newInstance();
        } catch (NoSuchMethodException ex) {
            problems.add(
                    new Problem(location, "Script " + className + " needs a public constructor without parameters"));
        } catch (InvocationTargetException ex) {
            // The constructor itself threw, and the cause is what it threw; this catch must come
            // before ReflectiveOperationException, its superclass.
            problems.add(new Problem(location, "Script " + className + " failed in its constructor: " + ex.getCause()));
        } catch (ReflectiveOperationException ex) {
            // Other reflective failures, such as instantiation or access errors.
            problems.add(new Problem(location, "Script " + className + " cannot be created: " + ex));
        }
        // Reached only after a problem was added; null tells callers to skip the reference.
        return null;
    }

    private static String key(Template template, String reference) {
        // For example, reference Check in template server gives server:Check.
        return template.name() + ":" + reference;
    }

    /**
     * Nothing resolved, which suits a template set without scripts.
     */
    public static Scripts none() {
        // Empty maps, so every lookup throws IllegalArgumentException and className answers empty.
        return new Scripts(Map.of(), Map.of());
    }

    public Action action(Template template, ActionDef action) {
        // Throws IllegalArgumentException if load did not register this action's script for the
        // template.
        return get(template, action.script(), Action.class);
    }

    public Optional<DocumentSource> source(Template template) {
        // The same test as in load, so a source is looked up only where load resolved one.
        if (template.isSource() && template.source().isScript()) {
            return Optional.of(get(template, template.source().script(), DocumentSource.class));
        }
        return Optional.empty();
    }

    public Optional<Condition> busy(Template template) {
        if (template.busy() != null && template.busy().condition() != null) {
            return Optional.of(get(template, template.busy().condition(), Condition.class));
        }
        return Optional.empty();
    }

    public Optional<Condition> condition(Template template, ActionDef action) {
        return action.condition() == null ? Optional.empty()
                : Optional.of(get(template, action.condition(), Condition.class));
    }

    public Optional<ComputedField> computed(Template template, FieldDef field) {
        return field.computed() == null ? Optional.empty()
                : Optional.of(get(template, field.computed(), ComputedField.class));
    }

    public Optional<OnChange> onChange(Template template, FieldDef field) {
        return field.onChange() == null ? Optional.empty()
                : Optional.of(get(template, field.onChange(), OnChange.class));
    }

    /**
     * The class a script of the template resolves to, if it was loaded.
     */
    public Optional<String> className(Template template, String reference) {
        // Unlike get, an unloaded reference gives empty instead of an exception.
        return Optional.ofNullable(classNames.get(key(template, reference)));
    }

    private <T> T get(Template template, String reference, Class<T> kind) {
        String className = classNames.get(key(template, reference));
        if (className == null) {
            throw new IllegalArgumentException("Script " + reference + " of " + template.name() + " was not loaded");
        }
        // The class name is a key of instances, because resolve and withAppActions add a class
        // name only after its instance is stored.
        return kind.cast(instances.get(className));
    }
}
