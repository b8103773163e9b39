/*
 * A game week row, carrying only the local id from BaseModel.
 */
package com.seltania.database.model;

public class GameWeek extends BaseModel {
}
