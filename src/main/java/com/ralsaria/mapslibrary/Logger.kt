package com.ralsaria.mapslibrary

/**
 * Marks a class that writes its log through WoLogger.
 */
interface Logger
