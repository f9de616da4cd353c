package com.veltato.foodlog;

/** Callbacks for checking and saving a template name. */
public interface SaveTemplateListener {
    /** Checks the entered name for validity. */
    void onCheckTemplateName(String name);
    /** Saves the template with the given name. */
    void onSaveTemplate(String name);
}
