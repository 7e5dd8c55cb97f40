/*
 * Holds the argument key that CourseClassifyFragment uses to store and read its plan id.
 */
package com.ixdalio.planmodulekotlin.fragment

public val ARG_ID = "ARG_ID"
