/*
 * Renders the schedule view, served at schedule/schedule, with the inherited jobManager's jobs and
 * job futures put in the model under separate names.
 */
package com.lorridex.etl.web;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("schedule")
public class ScheduleController extends BaseController {

    @RequestMapping("/schedule")
    public String schedule(Model model) {
        model.addAttribute("jobs", jobManager.getJobs());
        model.addAttribute("futures", jobManager.getJobFutures());
        return "schedule";
    }

}
