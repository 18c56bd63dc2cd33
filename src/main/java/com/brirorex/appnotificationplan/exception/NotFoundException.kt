package com.brirorex.appnotificationplan.exception

/**
 * 対象データが存在しない場合の例外
 */
class NotFoundException : Exception()
