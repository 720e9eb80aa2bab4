// Skip and trigger rules that the survey page runs after each answer.
// Version 1 has no rules; a sync replaces this file when the server has newer ones.
var SkipsAndTriggers = { rules: [], execute: function (answers) { return []; } };
