/*
 * Supplies the plugin's localized messages from a resource bundle looked up through this class.
 * Each key has two accessors. The plain one formats the message at once with no arguments. The one
 * prefixed with an underscore returns a Localizable holding the bundle and key, so the text is
 * produced only when that object is rendered, in the locale current at that time. The resolver and
 * codecs in this package throw the plain forms as IllegalArgumentException messages.
 */
package io.jenkins.plugins.smartselect;

import org.jvnet.localizer.Localizable;
import org.jvnet.localizer.ResourceBundleHolder;
import org.kohsuke.accmod.Restricted;
import org.kohsuke.accmod.restrictions.NoExternalUse;

/**
 * The Jenkins access-modifier annotation marks this class as not for use outside the plugin, a
 * rule the access-modifier checker enforces at build time.
 */
@Restricted(NoExternalUse.class)
public class Messages {
    /**
     * Shared by all accessors; ResourceBundleHolder.get binds to the bundle named after this class
     * in its package, with locale variants found beside it.
     */
    private static final ResourceBundleHolder holder = ResourceBundleHolder.get(Messages.class);
    /**
     * Like every plain accessor here, this one formats on each call, so a change of locale between
     * calls shows in the result.
     */
    public static String OriginFormat() {
        return holder.format("OriginFormat");
    }

    /**
     * Each call returns a new Localizable; nothing is cached between calls.
     */
    public static Localizable _OriginFormat() {
        return new Localizable(holder, "OriginFormat");
    }

    public static String OptionsUnavailable() {
        return holder.format("OptionsUnavailable");
    }

    public static Localizable _OptionsUnavailable() {
        return new Localizable(holder, "OptionsUnavailable");
    }

    public static String RestJson() {
        return holder.format("RestJson");
    }

    public static Localizable _RestJson() {
        return new Localizable(holder, "RestJson");
    }

    /**
     * Used when a simple parent parameter yields no value or fails its own validity check.
     */
    public static String ParentInvalid() {
        return holder.format("ParentInvalid");
    }

    public static Localizable _ParentInvalid() {
        return new Localizable(holder, "ParentInvalid");
    }

    /**
     * Used when a dependency names no parameter definition of a usable kind, which includes a job
     * that defines no parameters.
     */
    public static String ParentMissing() {
        return holder.format("ParentMissing");
    }

    public static Localizable _ParentMissing() {
        return new Localizable(holder, "ParentMissing");
    }

    /**
     * This is a separate key from ParentLength; the resolver's 2048-character limit uses
     * ParentLength.
     */
    public static String ParentsLength() {
        return holder.format("ParentsLength");
    }

    public static Localizable _ParentsLength() {
        return new Localizable(holder, "ParentsLength");
    }

    public static String FormRead() {
        return holder.format("FormRead");
    }

    public static Localizable _FormRead() {
        return new Localizable(holder, "FormRead");
    }

    public static String RestRead() {
        return holder.format("RestRead");
    }

    public static Localizable _RestRead() {
        return new Localizable(holder, "RestRead");
    }

    public static String ChoicesRequired() {
        return holder.format("ChoicesRequired");
    }

    public static Localizable _ChoicesRequired() {
        return new Localizable(holder, "ChoicesRequired");
    }

    public static String ParentsRequired() {
        return holder.format("ParentsRequired");
    }

    public static Localizable _ParentsRequired() {
        return new Localizable(holder, "ParentsRequired");
    }

    public static String RestOriginInvalid() {
        return holder.format("RestOriginInvalid");
    }

    public static Localizable _RestOriginInvalid() {
        return new Localizable(holder, "RestOriginInvalid");
    }

    public static String DisplayName() {
        return holder.format("DisplayName");
    }

    public static Localizable _DisplayName() {
        return new Localizable(holder, "DisplayName");
    }

    public static String CliBuildOnly() {
        return holder.format("CliBuildOnly");
    }

    public static Localizable _CliBuildOnly() {
        return new Localizable(holder, "CliBuildOnly");
    }

    /**
     * Used when a multi-select smart parent would feed a dependent-options map.
     */
    public static String DependentOptionsMultiParent() {
        return holder.format("DependentOptionsMultiParent");
    }

    public static Localizable _DependentOptionsMultiParent() {
        return new Localizable(holder, "DependentOptionsMultiParent");
    }

    public static String SingleDefaults() {
        return holder.format("SingleDefaults");
    }

    public static Localizable _SingleDefaults() {
        return new Localizable(holder, "SingleDefaults");
    }

    public static String RestOriginUnauthorized() {
        return holder.format("RestOriginUnauthorized");
    }

    public static Localizable _RestOriginUnauthorized() {
        return new Localizable(holder, "RestOriginUnauthorized");
    }

    public static String RestTimeout() {
        return holder.format("RestTimeout");
    }

    public static Localizable _RestTimeout() {
        return new Localizable(holder, "RestTimeout");
    }

    public static String RestSize() {
        return holder.format("RestSize");
    }

    public static Localizable _RestSize() {
        return new Localizable(holder, "RestSize");
    }

    /**
     * Used when a simple parent's value is not a String, Boolean or Number.
     */
    public static String ParentSensitive() {
        return holder.format("ParentSensitive");
    }

    public static Localizable _ParentSensitive() {
        return new Localizable(holder, "ParentSensitive");
    }

    public static String OriginsInvalid() {
        return holder.format("OriginsInvalid");
    }

    public static Localizable _OriginsInvalid() {
        return new Localizable(holder, "OriginsInvalid");
    }

    /**
     * The resolver throws this both for a parameter repeated on the path and for chains deeper
     * than sixteen levels.
     */
    public static String CascadeCycle() {
        return holder.format("CascadeCycle");
    }

    public static Localizable _CascadeCycle() {
        return new Localizable(holder, "CascadeCycle");
    }

    public static String ParameterDuplicate() {
        return holder.format("ParameterDuplicate");
    }

    public static Localizable _ParameterDuplicate() {
        return new Localizable(holder, "ParameterDuplicate");
    }

    public static String RestArray() {
        return holder.format("RestArray");
    }

    public static Localizable _RestArray() {
        return new Localizable(holder, "RestArray");
    }

    public static String DependenciesInvalid() {
        return holder.format("DependenciesInvalid");
    }

    public static Localizable _DependenciesInvalid() {
        return new Localizable(holder, "DependenciesInvalid");
    }

    public static String FormInvalid() {
        return holder.format("FormInvalid");
    }

    public static Localizable _FormInvalid() {
        return new Localizable(holder, "FormInvalid");
    }

    /**
     * Used when a dependency's placeholder is missing from the URL or first appears before its
     * '?'.
     */
    public static String CascadePlaceholder() {
        return holder.format("CascadePlaceholder");
    }

    public static Localizable _CascadePlaceholder() {
        return new Localizable(holder, "CascadePlaceholder");
    }

    public static String ParentsCount() {
        return holder.format("ParentsCount");
    }

    public static Localizable _ParentsCount() {
        return new Localizable(holder, "ParentsCount");
    }

    public static String RestStatus() {
        return holder.format("RestStatus");
    }

    public static Localizable _RestStatus() {
        return new Localizable(holder, "RestStatus");
    }

    public static String ParentsFormat() {
        return holder.format("ParentsFormat");
    }

    public static Localizable _ParentsFormat() {
        return new Localizable(holder, "ParentsFormat");
    }

    /**
     * Used when a '${' remains in the URL after every declared dependency has been substituted.
     */
    public static String ParentUndeclared() {
        return holder.format("ParentUndeclared");
    }

    public static Localizable _ParentUndeclared() {
        return new Localizable(holder, "ParentUndeclared");
    }

    /**
     * Used for a simple parent value longer than 2048 characters, in both the dependent-options
     * and the remote branch.
     */
    public static String ParentLength() {
        return holder.format("ParentLength");
    }

    public static Localizable _ParentLength() {
        return new Localizable(holder, "ParentLength");
    }

    public static String ViewUnavailable() {
        return holder.format("ViewUnavailable");
    }

    public static Localizable _ViewUnavailable() {
        return new Localizable(holder, "ViewUnavailable");
    }

    /**
     * Shared by every failure raised by DependentOptionsCodec itself: bad JSON, a wrong top-level
     * type, a bad key or too many keys.
     */
    public static String DependentOptionsInvalid() {
        return holder.format("DependentOptionsInvalid");
    }

    public static Localizable _DependentOptionsInvalid() {
        return new Localizable(holder, "DependentOptionsInvalid");
    }

    /**
     * Used when a dependent parameter is resolved with no job in which to look up its parents.
     */
    public static String CascadeContext() {
        return holder.format("CascadeContext");
    }

    public static Localizable _CascadeContext() {
        return new Localizable(holder, "CascadeContext");
    }

}
