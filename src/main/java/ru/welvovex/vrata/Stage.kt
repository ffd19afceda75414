package ru.welvovex.vrata

/** Состояние экрана. */
sealed class Stage {
    data object Boot : Stage()
    /**
     * Errors default to an empty string rather than null.
     */
    data class Phone(val value: String, val error: String = "") : Stage()
    data class Calling(val phone: String, val number: String, val hint: String, val error: String = "") : Stage()
    /**
     * openGate takes the Ready stage and returns the next one.
     */
    data class Ready(val name: String, val line: String, val busy: Boolean = false) : Stage()

    /** Доступна новая версия приложения. */
    data class Update(
        val remote: RemoteAppVersion,
        val progress: Float = -1f, // <0 — загрузки нет или она не удалась, 0..1 — прогресс загрузки
        val note: String = "",     // текст статуса: что пошло не так
    ) : Stage()
}
