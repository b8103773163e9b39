/*
 * Holds a team row: the local id from BaseModel plus the server's id, names of several lengths, a
 * slug, a type and links to related rows. The setters store values as given and check nothing, so
 * any field may be zero or null.
 */
package com.seltania.database.model;

import com.seltania.database.enums.TeamType;

public class Team extends BaseModel {
    /**
     * Distinct from the inherited id, which is the local one.
     */
    private int serverId;
    private int gsmId;
    private String clubName;
    private String officialName;
    /**
     * Kept apart from clubName and officialName; each one is set on its own.
     */
    private String shortName;
    private String tlaName;
    private String slug;
    /**
     * Its values come from TeamType in database.enums.
     */
    private TeamType teamType;
    /**
     * Area, city and venue are held as plain BaseModel, so only their id is known here. These
     * three and the coach have getters only in this class.
     */
    private BaseModel area;
    private BaseModel city;
    /**
     * A Person, unlike the other links.
     */
    private Person coach;
    private BaseModel venue;

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public int getGsmId() {
        return gsmId;
    }

    public void setGsmId(int gsmId) {
        this.gsmId = gsmId;
    }

    public String getClubName() {
        return clubName;
    }

    public void setClubName(String clubName) {
        this.clubName = clubName;
    }

    public String getOfficialName() {
        return officialName;
    }

    public void setOfficialName(String officialName) {
        this.officialName = officialName;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getTlaName() {
        return tlaName;
    }

    public void setTlaName(String tlaName) {
        this.tlaName = tlaName;
    }

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public TeamType getTeamType() {
        return teamType;
    }

    public void setTeamType(TeamType teamType) {
        this.teamType = teamType;
    }

    public BaseModel getArea() {
        return area;
    }

    public BaseModel getCity() {
        return city;
    }

    public Person getCoach() {
        return coach;
    }

    public BaseModel getVenue() {
        return venue;
    }
}
