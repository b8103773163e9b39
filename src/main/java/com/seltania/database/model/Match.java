/*
 * Plain data holder for one match: the two teams with their coaches, line-ups and goals, the
 * referee and assistants, its round, game week, date, status and winner. It has only getters and
 * setters with no checks, so every field stays null until set and no value is derived from
 * another. Array fields are stored and returned as the same array object the caller passed, so
 * later changes to that array show through the match.
 */
package com.seltania.database.model;

import com.seltania.database.enums.Goal;
import com.seltania.database.enums.MatchStatus;

import java.util.Date;

public class Match extends BaseModel {
	
	/**
	 * Integer status codes; the status field below holds a MatchStatus enum instead, and nothing
	 * in this class converts between the two.
	 */
	public static final int STATUS_PENDING = 0;
	public static final int STATUS_PLAYING = 1;
	public static final int STATUS_DONE = 2;
	public static final int STATUS_SUSPENDED = 3;
	

    private MatchStatus status;
    /**
     * Set independently; no method here works it out from localGoals and visitorGoals, so callers
     * must keep them consistent.
     */
    private Team winner;
    private Person referee;
    private Person[] assistants;
    private Round round;
    private GameWeek week;
    private Date date;
    private Team localTeam;
    private Team visitorTeam;
    /**
     * Each element tags one goal of the local side with its Goal kind, such as OWN or PENALTY.
     */
    private Goal[] localGoals;
    private Goal[] visitorGoals;
    private Person localCoach;
    private Person visitorCoach;
    private Person[] localTeamPlayers;
    private Person[] visitorTeamPlayers;

    
    
	public MatchStatus getStatus() {
        return status;
    }



    public void setStatus(MatchStatus status) {
        this.status = status;
    }



    public Team getWinner() {
        return winner;
    }



    public void setWinner(Team winner) {
        this.winner = winner;
    }



    public Person getReferee() {
        return referee;
    }



    public void setReferee(Person referee) {
        this.referee = referee;
    }



    /**
     * Returns the stored array itself, so a caller that edits its elements edits this match.
     */
    public Person[] getAssistants() {
        return assistants;
    }



    public void setAssistants(Person[] assistants) {
        this.assistants = assistants;
    }



    public Round getRound() {
        return round;
    }



    public void setRound(Round round) {
        this.round = round;
    }



    public GameWeek getWeek() {
        return week;
    }



    public void setWeek(GameWeek week) {
        this.week = week;
    }



    public Date getDate() {
        return date;
    }



    public void setDate(Date date) {
        this.date = date;
    }



    public Team getLocalTeam() {
        return localTeam;
    }



    public void setLocalTeam(Team localTeam) {
        this.localTeam = localTeam;
    }



    public Team getVisitorTeam() {
        return visitorTeam;
    }



    public void setVisitorTeam(Team visitorTeam) {
        this.visitorTeam = visitorTeam;
    }



    public Goal[] getLocalGoals() {
        return localGoals;
    }



    public void setLocalGoals(Goal[] localGoals) {
        this.localGoals = localGoals;
    }



    public Goal[] getVisitorGoals() {
        return visitorGoals;
    }



    public void setVisitorGoals(Goal[] visitorGoals) {
        this.visitorGoals = visitorGoals;
    }



    public Person getLocalCoach() {
        return localCoach;
    }



    public void setLocalCoach(Person localCoach) {
        this.localCoach = localCoach;
    }



    public Person getVisitorCoach() {
        return visitorCoach;
    }



    public void setVisitorCoach(Person visitorCoach) {
        this.visitorCoach = visitorCoach;
    }



    /**
     * Same array as passed to the setter, not a copy.
     */
    public Person[] getLocalTeamPlayers() {
        return localTeamPlayers;
    }



    public void setLocalTeamPlayers(Person[] localTeamPlayers) {
        this.localTeamPlayers = localTeamPlayers;
    }



    public Person[] getVisitorTeamPlayers() {
        return visitorTeamPlayers;
    }



    public void setVisitorTeamPlayers(Person[] visitorTeamPlayers) {
        this.visitorTeamPlayers = visitorTeamPlayers;
    }
}
