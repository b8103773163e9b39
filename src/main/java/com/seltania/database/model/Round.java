/*
 * A round row, carrying only the local id from BaseModel.
 */
package com.seltania.database.model;

public class Round extends BaseModel {
}
