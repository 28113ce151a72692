package run.fairpace.app

/** Nomes dos canais binários entre o Android e o Dart. */
object BinariaRegistros {
    /** Canal de eventos: as fotos da gravação e o preparo do GPS. */
    const val CANAL_EVENTOS = "run.fairpace.app/eventos"
}
