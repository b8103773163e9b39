/*
 * A person row, carrying only the local id from BaseModel.
 */
package com.seltania.database.model;

public class Person extends BaseModel {
}
