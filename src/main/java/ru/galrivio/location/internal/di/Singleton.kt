/*
 * Scope annotation: anything marked with it is created once per component instance.
 */
package ru.galrivio.location.internal.di

import me.tatarka.inject.annotations.Scope

@Scope
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER)
internal annotation class Singleton
