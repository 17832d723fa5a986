/*
 * Stand-in for the host platform's entry collection (kd.bos.dataentity.entity), which can't be
 * had here: a list of data entities.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}
