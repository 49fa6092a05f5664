/*
 * Stand-in for the Umeng update SDK: the details of an available update. The stand-in never finds an
 * update, so none is ever made.
 */
package com.umeng.update;

public class UpdateResponse {
}
