{"manifest": "SkipsAndTriggers2Execute_manifest.js", "script": "SkipsAndTriggers2Execute.js", "version": "1"}
