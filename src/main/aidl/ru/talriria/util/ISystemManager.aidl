package ru.talriria.util;

/** WebCashier's SystemManager service, as KMLService asks it. */
interface ISystemManager {
    boolean isActive();
}
