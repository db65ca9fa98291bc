/*
 * Lists the kinds of data that a model change can carry. Each constant pairs a Kotlin name with a
 * camelCase string id. Serialization of the enum goes through ModelChangeDataTypeSerializer rather
 * than kotlinx's default enum handling.
 */
package com.pelvevan.fumbbl.net.model

import com.pelvevan.fumbbl.net.api.serialization.FumbblEnum

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization uses ModelChangeDataTypeSerializer wherever this type is serialized.
 * Because the id constructor property overrides FumbblEnum's id, every new constant must supply
 * its own string.
 */
@Serializable(with = ModelChangeDataTypeSerializer::class)
enum class ModelChangeDataType(override val id: String): FumbblEnum {
    BLITZ_STATE("blitzState"),
    BLOOD_SPOT("bloodSpot"),
    BOOLEAN("boolean"),
    CARD("card"),
    CARD_CHOICES("cardChoices"),
    CARD_EFFECT("cardEffect"),
    DATE("date"),
    DIALOG_ID("dialogId"),
    DIALOG_PARAMETER("dialogParameter"),
    DICE_DECORATION("diceDecoration"),
    FIELD_COORDINATE("fieldCoordinate"),
    FIELD_MARKER("fieldMarker"),
    GAME_OPTION("gameOption"),
    INDUCEMENT("inducement"),
    INTEGER("integer"),
    LEADER_STATE("leaderState"),
    LONG("long"),
    MOVE_SQUARE("moveSquare"),
    /**
     * NULL is an ordinary constant with the id "null", not a Kotlin null value.
     */
    NULL("null"),
    PLAYER_ACTION("playerAction"),
    PLAYER_MARKER("playerMarker"),
    PLAYER_STATE("playerState"),
    PRAYER("prayer"),
    PUSHBACK_SQUARE("pushbackSquare"),
    RANGE_RULER("rangeRuler"),
    SEND_TO_BOX_REASON("sendToBoxReason"),
    SERIOUS_INJURY("seriousInjury"),
    SKILL("skill"),
    STRING("string"),
    TARGET_SELECTION_STATE("targetSelectionState"),
    TRACK_NUMBER("trackNumber"),
    TRAP_DOOR("trapDoor"),
    TURN_MODE("turnMode"),
    WEATHER("weather"),
}
