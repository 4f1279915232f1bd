/*
 * Stand-in for the maker's optional liveness module (com.gallaza.idenfyliveness, which the SDK
 * loads by class name): its presence lets the SDK set up the liveness engine.
 */
package com.gallaza.idenfyliveness

class GallazaLivenessHelper
