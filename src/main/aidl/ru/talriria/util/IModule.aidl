package ru.talriria.util;

/** The binder of a device module (Module.ModuleStub). */
interface IModule {
    List getCategories();
    Map status();
    Map getActions();
    boolean command(String message, in List parameters);
}
